/*
 * Runs AudioCacheService's download path end to end against a local HTTP server, with ServiceHost
 * acting for Android to start services and collect local broadcasts. setUp starts the service once
 * and keeps its instance. Each test then sends DOWNLOAD intents or calls the instance directly,
 * and checks the file on disk, the cache item state, the broadcasts and the foreground
 * notification. The server counts its requests, so a test can show that nothing was fetched.
 */
package com.meldarex.sabou3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String BROADCAST = AudioCacheServiceTest.BROADCAST;
    private static final String EXTRA = AudioCacheServiceTest.EXTRA;
    /**
     * Served for any path ending in .mp3; the tests check only its length, 100000 bytes, against
     * the saved file and the final progress value.
     */
    private static final byte[] AUDIO = new byte[100000];

    @Rule
    public final ServiceHost host = new ServiceHost();
    /**
     * Incremented by every request the server handles; tests that expect a cache hit or no network
     * assert it stays 0.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The answer depends only on the path: .mp3 gives the audio bytes as audio/mpeg, anything
        // else a small HTML page as text/html, and a path starting with /missing gets status 404.
        // So /missing.mp3 is a 404 and /page is a 200 HTML page.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".mp3") ? AUDIO : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // START with no URL brings the service up so its instance can be taken from the host;
        // later intents reach this same instance.
        host.start(download("START", null));
        service = host.service(AudioCacheService.class);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * The action is the shared prefix plus the given name, and the URL goes in the FROM_URI extra;
     * null is allowed, as START passes.
     */
    private Intent download(String action, String url) {
        return new Intent(AudioCacheServiceTest.ACTION + action).setClass(host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url);
    }

    @Test
    public void downloadCachesTheFileAndPlaysIt() throws IOException {
        String url = base + "/song.mp3";
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.example.sabou3.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes a copy of the download notification on each PROGRESS broadcast, so the last copy
        // holds the final progress value.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                posted.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progress);
        host.start(download("DOWNLOAD", url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));

        String path = service.getFilePath(url);
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertEquals(AUDIO.length, Files.readAllBytes(new File(path).toPath()).length);
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.ItemState.DOWNLOADED, service.getItem(url).state);
        assertEquals(url, host.last(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, host.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The final progress equals all 100000 bytes of the body.
        assertEquals(AUDIO.length, posted.get(posted.size() - 1).extras.getInt(Notification.EXTRA_PROGRESS));
        // The download notification is no longer in the foreground once the download has finished.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedUrlWhoseFileExistsIsNotRequestedAgain() throws IOException {
        File audio = new File(host.app.getFilesDir(), "song.mp3");
        Files.write(audio.toPath(), AUDIO);
        // Recording a path whose file exists and marking the URL cached means the DOWNLOAD must
        // answer ALREADY_IN_CACHE with that path, without a request and without going to the
        // foreground.
        service.cacheMap.setFilePath(base + "/song.mp3", audio.getPath());
        service.setCached(base + "/song.mp3", true);

        host.start(download("DOWNLOAD", base + "/song.mp3"));
        assertEquals(audio.getPath(), host.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(0, requests.get());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void failingDownloadsEndInError() {
        host.start(download("DOWNLOAD", base + "/missing.mp3"));
        assertEquals(CacheItem.ItemState.ERROR, service.getItem(base + "/missing.mp3").state);
        // A 404 ends in ERROR, with the status line in the FILE extra, and leaves no file at the
        // path the service assigned.
        assertEquals("HTTP 404 Not Found", host.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));
        assertFalse(new File(service.getFilePath(base + "/missing.mp3")).exists());

        // A 200 answer with an HTML content type is refused as well, and the error text names that
        // type.
        host.start(download("DOWNLOAD", base + "/page"));
        assertEquals(CacheItem.ItemState.ERROR, service.getItem(base + "/page").state);
        assertTrue(host.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertFalse(new File(service.getFilePath(base + "/page")).exists());
        assertNull(host.last(BROADCAST + "DOWNLOADED"));
    }

    @Test
    public void withoutNetworkNothingIsRequested() {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // With no active network, startDownload returns false at once; draining then shows no
        // request, no FileDownloader service and no foreground notification.
        assertFalse(service.startDownload(base + "/song.mp3", false, false, null));
        host.drain();
        assertEquals(0, requests.get());
        assertNull(host.service(FileDownloader.class));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() {
        String url = base + "/song.mp3";
        // first.json is selected when the download is enqueued, and second.json is selected before
        // draining, so the download finishes while another cache file is current.
        service.selectCache("first.json", false);
        host.drain();
        service.enqueueDownload(url);
        String path = service.getFilePath(url);
        service.selectCache("second.json", false);
        host.drain();

        // The updater's SAVED broadcast carries the finished path, while the current cache,
        // second.json, does not list the URL.
        assertEquals(path, host.last("com.example.sabou3.AudioCacheUpdater.broadcast.SAVED").getStringExtra(EXTRA + "PATH"));
        assertEquals(path, host.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isCached(url));

        // Once first.json is registered and selected again, it reports the URL as cached and
        // DOWNLOADED at the same path, so the result was written into that file.
        AudioCacheService.registerCache("first.json", null);
        service.selectCache("first.json", false);
        host.drain();
        assertTrue(service.isCached(url));
        assertEquals(path, service.getFilePath(url));
        assertEquals(CacheItem.ItemState.DOWNLOADED, service.getItem(url).state);
    }
}
