/*
 * Tests PlaylistManager's load, expand, save and cancel actions and its static status queries, all
 * run through ServiceHost. setUp clears the shared playlist and writes a fresh one-track
 * list.json. Each test then checks the broadcasts under the manager's prefix, the status the
 * manager stores, and AudioService.playlist, which a successful load or expand fills.
 */
package com.meldarex.sabou3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String BROADCAST = "com.example.sabou3.Audioplayer_1589842451_56273244f3.PlaylistManager.broadcast.";

    @Rule
    public final ServiceHost host = new ServiceHost();

    @Before
    public void putPlaylistFile() throws IOException {
        // Each test starts with no playlist loaded; expand fails when none is loaded.
        PlaylistManager.setSharedPlaylist(null);
        writePlaylist("list.json", System.currentTimeMillis());
    }

    /**
     * The timestamp is in milliseconds and decides on load whether the file is FRESH or STALE.
     */
    private void writePlaylist(String filename, long timestamp) throws IOException {
        Files.write(host.app.getFileStreamPath(filename).toPath(), ("{\"timestamp\":" + timestamp + ",\"id\":\"list\","
                + "\"title\":\"List\",\"category\":\"music\",\"description\":\"\",\"options\":\"\",\"tracks\":[{\"file\":"
                + "\"one.mp3\",\"title\":\"One\",\"description\":\"\",\"trackType\":\"music\"}]}").getBytes());
    }

    private Intent intent(String action, String filename) {
        return new Intent(action).setClass(host.app, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILENAME, filename);
    }

    /**
     * Points at four string-array resources holding files, titles, descriptions and track types,
     * and asks for the result to be saved as expanded.json.
     */
    private Intent expandIntent() {
        return intent(PlaylistManager.ACTION_EXPAND, "expanded.json")
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * Takes the last broadcast with this suffix; if none arrived, this throws a
     * NullPointerException.
     */
    private String lastStatus(String broadcast) {
        return host.last(BROADCAST + broadcast).getStringExtra(PlaylistManager.EXTRA_STATUS);
    }

    private PlaylistStatus status() {
        return PlaylistManager.readStatus(host.app);
    }

    @Test
    public void loadReadsASavedPlaylist() {
        host.start(PlaylistManager.createLoadIntent(host.app, "list.json"));
        assertEquals("list", host.last(BROADCAST + "PLAYLIST_LOADED")
                .getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("One", AudioService.playlist.tracks.get(0).title);
    }

    @Test
    public void loadRefusesStaleMissingAndUnnamedFiles() throws IOException {
        // A file two days old (2 × 86400000 ms) is refused as STALE, while the one setUp writes
        // now loads as FRESH.
        writePlaylist("old.json", System.currentTimeMillis() - 2 * 86400000L);
        host.start(intent(PlaylistManager.ACTION_LOAD, "old.json"));
        assertEquals("STALE", lastStatus("PLAYLIST_NOT_LOADED"));

        host.start(intent(PlaylistManager.ACTION_LOAD, "missing.json"));
        assertEquals("NOT_FOUND", lastStatus("PLAYLIST_NOT_LOADED"));

        // An empty filename is reported as ERROR_LOADING, not as NOT_FOUND.
        host.start(intent(PlaylistManager.ACTION_LOAD, ""));
        assertEquals("ERROR_LOADING", lastStatus("ERROR"));
        assertNull(host.last(BROADCAST + "PLAYLIST_LOADED"));
    }

    @Test
    public void expandAddsTheArraysTracksAndSaves() {
        // No playlist is loaded yet, so expanding fails with ERROR_EXPANDING.
        host.start(expandIntent());
        assertEquals("ERROR_EXPANDING", lastStatus("ERROR"));

        host.start(PlaylistManager.createLoadIntent(host.app, "list.json"));
        host.start(expandIntent());
        assertEquals("list", host.last(BROADCAST + "PLAYLIST_EXPANDED")
                .getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        // The arrays add two tracks to the one in list.json, giving 3.
        assertEquals(3, AudioService.playlist.tracks.size());
        assertEquals("expanded.json", host.last(BROADCAST + "PLAYLIST_SAVED")
                .getStringExtra(PlaylistManager.EXTRA_FILENAME));
        assertEquals(PlaylistStatus.SAVED, status());

        // Loading the saved file again shows that the expanded tracks were written; the third
        // title comes from the array resources.
        host.start(PlaylistManager.createLoadIntent(host.app, "expanded.json"));
        assertEquals("Evening", AudioService.playlist.tracks.get(2).title);
    }

    @Test
    public void saveWritesTheLoadedPlaylistBack() {
        host.start(PlaylistManager.createLoadIntent(host.app, "list.json"));
        host.start(intent(PlaylistManager.ACTION_SAVE, "copy.json"));
        assertEquals("copy.json", host.last(BROADCAST + "PLAYLIST_SAVED")
                .getStringExtra(PlaylistManager.EXTRA_FILENAME));

        // Clearing the playlist makes sure the fields checked next come from copy.json and not
        // from the instance still in memory.
        AudioService.playlist = null;
        host.start(PlaylistManager.createLoadIntent(host.app, "copy.json"));
        assertEquals("list", AudioService.playlist.id);
        assertEquals("music", AudioService.playlist.category);
        assertEquals("one.mp3", AudioService.playlist.tracks.get(0).file);

        host.start(intent(PlaylistManager.ACTION_SAVE, ""));
        assertEquals("ERROR_SAVING", lastStatus("ERROR"));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        host.start(PlaylistManager.createLoadIntent(host.app, "list.json"));
        // This instance is built outside the host so that the test can call onStartCommand and
        // onHandleIntent directly. The CANCEL start reaches it before any work, and drain only
        // delivers the broadcasts.
        PlaylistManager manager =
                Robolectric.buildService(PlaylistManager.class).create().get();
        manager.onStartCommand(intent(PlaylistManager.ACTION_CANCEL, null), 0, 1);

        manager.onHandleIntent(PlaylistManager.createLoadIntent(host.app, "list.json"));
        host.drain();
        // After the cancel, a load stops with CANCELLED_LOADING instead of loading.
        assertEquals("CANCELLED_LOADING", lastStatus("ERROR"));

        manager.onHandleIntent(expandIntent());
        host.drain();
        assertEquals("CANCELLED_EXPANDING", lastStatus("ERROR"));
        // An expand stops too, and the cancellation is also the stored status, not only the
        // broadcast.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertNull(host.last(BROADCAST + "PLAYLIST_EXPANDED"));
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() {
        // With nothing stored, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        String[] stored = {"LOADING", "EXPANDING", "SAVING"};
        // Row i holds the expected isLoading, isBusy and isExpanding for stored[i]: LOADING counts
        // as loading and busy, EXPANDING as busy and expanding, SAVING as busy only.
        boolean[][] answers = {{true, false, false}, {true, true, true}, {false, true, false}};
        for (int i = 0; i < stored.length; i++) {
            // The status is written straight into the manager's preferences with commit, which
            // writes at once, so the static queries that follow see it.
            host.app.getSharedPreferences("com.example.sabou3.Audioplayer_1589842451_56273244f3.PlaylistManager", 0)
                    .edit().putString("STATUS", stored[i]).commit();
            assertEquals(answers[i][0], PlaylistManager.isLoading(host.app));
            assertEquals(answers[i][1], PlaylistManager.isBusy(host.app));
            assertEquals(answers[i][2], PlaylistManager.isExpanding(host.app));
        }
    }
}
