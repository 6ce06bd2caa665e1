/*
 * Drives the playlist manager service by starting it with intents, running the host and checking
 * the last broadcast, the static current playlist and the status readStatus returns. The tests
 * cover save then load, loads that fail for different reasons, expand then save, saving with no
 * playlist, and cancel. write() puts raw content into private app files, so the loader can be
 * handed stale or unreadable playlists.
 */
package com.ralronia.alkahefmoaqly44;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<Audioplayer_1607109819_ab0cfd688e_PlaylistManager> MANAGER = Audioplayer_1607109819_ab0cfd688e_PlaylistManager.class;
    private final AppStart host = new AppStart();

    /**
     * Only the last broadcast is returned, so for intents that broadcast more than once, the
     * caller sees just the final outcome.
     */
    private Intent send(Intent intent) throws Exception {
        host.start(MANAGER, intent);
        host.run();
        return host.broadcasts.get(host.broadcasts.size() - 1);
    }

    /**
     * fileName may be null, as for cancel, and is then put as a null extra.
     */
    private Intent send(String action, String fileName) throws Exception {
        return send(new Intent(action, null, host.app, MANAGER).putExtra(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.EXTRA_FILENAME, fileName));
    }

    private Intent load(String fileName) throws Exception {
        return send(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.createLoadIntent(host.app, fileName));
    }

    private PlaylistStatus status() {
        return Audioplayer_1607109819_ab0cfd688e_PlaylistManager.readStatus(host.app);
    }

    private void write(String fileName, String content) throws Exception {
        // Mode 0 is private and replaces any content already in the file.
        try (OutputStream out = host.app.openFileOutput(fileName, 0)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    @Test
    public void savesThenLoadsAPlaylist() throws Exception {
        // The load below expects three tracks, with "Track 2" and track2.mp3 second, so those must
        // come from the playlist built by host.expander("mine").
        Audioplayer_1607109819_ab0cfd688e_PlaylistManager.setCurrentPlaylist(host.expander("mine").build());
        assertEquals(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.BROADCAST_PLAYLIST_SAVED, send(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.ACTION_SAVE, "mine.json").getAction());
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the current playlist means what the checks read after the load can only come
        // from the file.
        Audioplayer_1607109819_ab0cfd688e_PlaylistManager.setCurrentPlaylist(null);
        final Intent loaded = load("mine.json");
        assertEquals(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("mine", loaded.getStringExtra(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.EXTRA_PLAYLIST_ID));
        final Playlist playlist = Audioplayer_1607109819_ab0cfd688e_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, playlist.tracks.size());
        assertEquals("Track 2", playlist.tracks.get(1).title);
        assertEquals("track2.mp3", playlist.tracks.get(1).fileName);
        // A playlist that has just been loaded reports FRESH, not SAVED.
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void reportsPlaylistsThatDoNotLoad() throws Exception {
        // A file holding only a zero timestamp is reported NOT_LOADED with status STALE.
        write("old.json", "{\"timestamp\":0}");
        final Intent stale = send(new Intent(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.ACTION_LOAD, null, host.app, MANAGER)
                .putExtra(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.EXTRA_FILENAME, "old.json"));
        assertEquals(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, stale.getAction());
        assertEquals("STALE", stale.getStringExtra(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.EXTRA_STATUS));

        assertEquals("NOT_FOUND", load("missing.json").getStringExtra(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.EXTRA_STATUS));

        // An empty name gives BROADCAST_ERROR, unlike a missing file, which only gives NOT_LOADED.
        final Intent noName = load("");
        assertEquals(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.BROADCAST_ERROR, noName.getAction());
        assertEquals("ERROR_LOADING", noName.getStringExtra(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.EXTRA_STATUS));

        // Content that holds no playlist ends the loader FAILED, an error that ends the loading.
        write("broken.json", "not a playlist");
        final Intent broken = load("broken.json");
        assertEquals(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, broken.getAction());
        assertEquals("ERROR_LOADING", broken.getStringExtra(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.EXTRA_STATUS));
        // Both flags are false, so the failed load left no operation marked as running.
        assertFalse(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.isLoadingOrExpanding(host.app));
        assertFalse(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.isSavingOrExpanding(host.app));
    }

    @Test
    public void expandsAndSavesThePlaylist() throws Exception {
        final Playlist base = new Playlist.PlaylistExpander("base", "Base").build();
        // The base playlist gets its owner by hand. After expanding, the id and owner are kept and
        // a third track with a description has been added.
        base.ownerName = "owner";
        Audioplayer_1607109819_ab0cfd688e_PlaylistManager.setCurrentPlaylist(base);
        host.start(MANAGER, host.expandIntent("expanded.json"));
        host.run();
        // Expanding sends EXPANDED first and then SAVED, because the intent names a file to save
        // to.
        assertEquals(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, host.actions().get(0));
        assertEquals(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.BROADCAST_PLAYLIST_SAVED, host.actions().get(1));
        final Playlist expanded = Audioplayer_1607109819_ab0cfd688e_PlaylistManager.getCurrentPlaylist();
        assertEquals("base", expanded.id);
        assertEquals("owner", expanded.ownerName);
        assertEquals("The third track", expanded.tracks.get(2).description);
        assertEquals(PlaylistStatus.SAVED, status());
        assertFalse(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.isExpanding(host.app));
    }

    @Test
    public void savingWithoutAPlaylistIsAnError() throws Exception {
        // No current playlist has been set in this test, so the save has nothing to write.
        final Intent error = send(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.ACTION_SAVE, "none.json");
        assertEquals(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.BROADCAST_ERROR, error.getAction());
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelEndsLoadingAndExpanding() throws Exception {
        Audioplayer_1607109819_ab0cfd688e_PlaylistManager.setCurrentPlaylist(host.expander("mine").build());
        send(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.ACTION_SAVE, "mine.json");
        // Cancel is sent with no file name, and afterwards the next load and the next expand
        // report cancelled states.
        send(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.ACTION_CANCEL, null);
        assertEquals("CANCELLED_LOADING", load("mine.json").getStringExtra(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("CANCELLED_EXPANDING", send(host.expandIntent("")).getStringExtra(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
