/*
 * Robolectric tests that use AudioCacheService the way the app does. Each test starts the service
 * and binds to it, then calls the bound service or sends action intents. It drains the ServiceHost
 * and checks items, files and the local broadcasts the host collected. The tests cover status
 * broadcasts, saving, loading, selecting, merging, deleting and dropping items past the capacity.
 */
package com.meldarex.sabou3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for the service's actions, its broadcasts and every extra; tests append suffixes
     * such as START, STATUS_CHANGE or FILENAME.
     */
    static final String ACTION = "com.example.sabou3.AudioCache.action.";
    static final String BROADCAST = "com.example.sabou3.AudioCache.broadcast.";
    static final String EXTRA = "com.example.sabou3.extra.";
    private static final String URL = "http://127.0.0.1/a.mp3";

    @Rule
    public final ServiceHost host = new ServiceHost();
    private AudioCacheService service;

    /** Starts the service and binds to it, as a client of the app does */
    @Before
    public void bind() {
        // Starts with START, then calls onBind directly and casts the binder to reach the service
        // object, like a client that starts the service and then binds.
        host.start(cacheIntent("START"));
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>)
                host.service(AudioCacheService.class).onBind(cacheIntent("START"));
        service = binder.getService();
    }

    private Intent cacheIntent(String action) {
        return new Intent(ACTION + action).setClass(host.app, AudioCacheService.class);
    }

    /**
     * Creates the parent folders first, so names with a folder, such as audio_cache/a.mp3, can be
     * written.
     */
    private File file(String name, String text) throws IOException {
        File file = new File(host.app.getFilesDir(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /**
     * Counts the collected broadcasts with exactly this action; gives 0 when there are none.
     */
    private int count(String action) {
        int n = 0;
        for (Intent intent : host.broadcasts) n += action.equals(intent.getAction()) ? 1 : 0;
        return n;
    }

    @Test
    public void boundControllerChangesItemsAndBroadcastsEachChange() {
        AudioCacheController controller = service;
        controller.setProgressWithState(URL, 40, CacheItem.ItemState.DOWNLOADING);
        // QUEUED and DOWNLOADING both count as downloading; DOWNLOADED, set below, no longer does.
        assertTrue(service.isDownloading(URL));
        controller.setState(URL, CacheItem.ItemState.DOWNLOADED);
        controller.setProgress(URL, 100);
        controller.setCached(URL, true);
        service.cacheMap.setFilePath(URL, service.getCacheDirectory() + "/a.mp3");
        host.drain();

        CacheItem item = controller.getItem(URL);
        assertEquals(100, item.progress);
        assertEquals(CacheItem.ItemState.DOWNLOADED, item.state);
        assertTrue(service.isCached(URL));
        assertFalse(service.isDownloading(URL));
        // getFileName is the last element of the path set just above.
        assertEquals("a.mp3", controller.getFileName(URL));
        assertTrue(controller.getFilePath(URL).startsWith(host.app.getFilesDir().getPath()));
        // The four calls before setFilePath each change the item (state with progress, state,
        // progress, cached flag), while the map's setFilePath notifies no listener, so four
        // changes are expected and the last one reports DOWNLOADED.
        assertEquals(4, count(BROADCAST + "STATUS_CHANGE"));
        assertEquals("DOWNLOADED", host.last(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void selectingASavedFileLoadsItAndMergesChangesMadeMeanwhile() {
        service.setState(URL, CacheItem.ItemState.DOWNLOADED);
        host.start(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "select.json"));
        // Replaces the map the save registered with null, so the state seen after selecting has to
        // come back through a load of the file.
        AudioCacheService.registerCache("select.json", null);

        service.selectCache("select.json", false);
        // Made after the selection was requested but before the load finished; the assertions
        // expect it to survive in the selected map.
        service.setState("http://127.0.0.1/b.mp3", CacheItem.ItemState.QUEUED);
        host.drain();

        assertEquals("select.json", host.last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.ItemState.DOWNLOADED, service.getItem(URL).state);
        assertTrue(service.isDownloading("http://127.0.0.1/b.mp3"));
        assertEquals("select.json", service.currentFile);
    }

    @Test
    public void missingOrUnreadableCacheFileEndsInError() throws IOException {
        // No file of this name exists, so the loader reports FILE_NOT_FOUND and the service turns
        // that into one ERROR.
        service.selectCache("missing.json", false);
        host.drain();
        assertNotNull(host.last("com.example.sabou3.AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
        assertEquals(1, count(BROADCAST + "ERROR"));

        // The JSON is cut short, so parsing throws, the loader reports ERROR and the count of
        // service errors reaches 2.
        file("unreadable.json", "{\"items\": [");
        host.start(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "unreadable.json"));
        assertNotNull(host.last("com.example.sabou3.AudioCacheLoader.broadcast.ERROR"));
        assertEquals(2, count(BROADCAST + "ERROR"));
    }

    @Test
    public void saveCacheOnlyIfChangedSavesOnlyAfterAChange() {
        // With ONLY_IF_CHANGED a save is expected only when the map has changed since the last
        // save.
        Intent save = cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "changes.json")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.setState(URL, CacheItem.ItemState.DOWNLOADED);
        host.start(save);
        assertEquals("changes.json", host.last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("changes.json").exists());

        // Nothing has changed since the previous save, so no second SAVED is expected.
        host.start(save);
        assertEquals(1, count(BROADCAST + "SAVED"));
    }

    @Test
    public void loadRequestedDuringASaveStartsAfterIt() {
        service.setState(URL, CacheItem.ItemState.DOWNLOADED);
        // saveCache starts the saver, while the load is held back, so only one started service
        // exists at the check below.
        service.saveCache("queued.json");
        service.loadCache("queued.json");
        assertEquals(1, shadowOf(host.app).getAllStartedServices().size());

        host.drain();
        // SAVED must come before LOADED, and the loaded map must hold the saved state.
        assertTrue(host.broadcasts.indexOf(host.last("com.example.sabou3.AudioCacheSaver.broadcast.SAVED"))
                < host.broadcasts.indexOf(host.last("com.example.sabou3.AudioCacheLoader.broadcast.LOADED")));
        assertEquals(CacheItem.ItemState.DOWNLOADED, AudioCacheService.getCacheMap("queued.json").getItem(URL).state);
    }

    @Test
    public void loadCacheActionReadsSavedItemsBack() {
        String path = service.getCacheDirectory() + "/a.mp3";
        // All five stored fields get values other than their defaults, so the round trip checks
        // each one.
        service.cacheMap.setFilePath(URL, path);
        service.setCached(URL, true);
        service.setProgressWithState(URL, 100, CacheItem.ItemState.DOWNLOADED);
        host.start(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "roundtrip.json"));
        // Drops the map the save registered, so the map found after LOAD_CACHE is the one read
        // from the file.
        AudioCacheService.registerCache("roundtrip.json", null);

        host.start(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "roundtrip.json"));
        CacheItem item = AudioCacheService.getCacheMap("roundtrip.json").getItem(URL);
        assertEquals(path, item.filePath);
        assertTrue(item.cached);
        assertEquals(CacheItem.ItemState.DOWNLOADED, item.state);
        assertEquals(100, item.progress);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws IOException {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, ConnectivityUtil.isConnected is false, and deleting is still
        // expected to work.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        File audio = file("audio_cache/a.mp3", "audio");
        service.cacheMap.setFilePath(URL, audio.getPath());
        service.setCached(URL, true);

        host.start(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", URL));
        assertFalse(audio.exists());
        assertFalse(service.isCached(URL));
        assertEquals(audio.getPath(), host.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        // An item that is not cached gives false, since there is nothing to delete.
        assertFalse(service.deleteCache("http://127.0.0.1/not-cached.mp3"));
    }

    @Test
    public void fileThatCannotBeDeletedGivesAnError() throws IOException {
        // The path is a folder that is not empty, so File.delete fails on it.
        File folder = file("audio_cache/folder/inside.mp3", "audio").getParentFile();
        service.cacheMap.setFilePath(URL, folder.getPath());
        service.setCached(URL, true);

        // The request is accepted and returns true, although the deletion itself fails later.
        assertTrue(service.deleteCache(URL));
        host.drain();
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                host.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A failed delete leaves the item cached and sends no DELETED.
        assertTrue(service.isCached(URL));
        assertNull(host.last(BROADCAST + "DELETED"));
    }

    @Test
    public void mergeAndDeleteBringsAnOldFileIntoTheCurrentMap() throws IOException {
        // A current item whose key the old file lacks, to show that merging keeps it.
        service.setState(URL, CacheItem.ItemState.QUEUED);
        file("old.json", "{\"items\":[{\"key\":\"http://127.0.0.1/old.mp3\",\"path\":\"\",\"cached\":false,"
                + "\"state\":\"ERROR\",\"progress\":0}]}");

        // The loader is started directly, and its broadcast carries MERGE_AND_DELETE to the
        // service: the old item joins the current map, the file is deleted, no map is kept under
        // old.json, and a notfound_ preference marks the file as gone.
        host.start(new Intent().setClass(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals(CacheItem.ItemState.ERROR, service.getItem("http://127.0.0.1/old.mp3").state);
        assertTrue(service.isDownloading(URL));
        assertFalse(host.app.getFileStreamPath("old.json").exists());
        assertNull(AudioCacheService.getCacheMap("old.json"));
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old.json", false));
    }

    @Test
    public void itemsPastTheCapacityDeleteTheLeastRecentlyUsedFile() throws IOException {
        File first = file("audio_cache/first.mp3", "audio");
        File second = file("audio_cache/second.mp3", "audio");
        service.cacheMap.setFilePath("first", first.getPath());
        service.cacheMap.setFilePath("second", second.getPath());
        // Reading first moves it behind second in access order, so second becomes the least
        // recently used.
        service.getItem("first");
        // For capacity C, keys item2 up to item(C-1) add C-2 items; with first and second the map
        // holds exactly C, still within the capacity.
        for (int i = 2; i < AudioCacheService.getCacheCapacity(); i++) service.setState("item" + i, CacheItem.ItemState.QUEUED);
        assertTrue(second.exists());

        // Item C+1 pushes the map past the capacity, so second is dropped, its file is deleted,
        // and DELETED carries its key.
        service.setState("one more", CacheItem.ItemState.QUEUED);
        host.drain();
        assertFalse(second.exists());
        assertTrue(first.exists());
        assertEquals("second", host.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }
}
