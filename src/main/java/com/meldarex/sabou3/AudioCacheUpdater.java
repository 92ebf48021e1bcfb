/*
 * Handles only the SET_DOWNLOADED action. It takes the map registered under the given cache file
 * name, or reads that file, or starts an empty map if neither exists. It marks the key as cached
 * and DOWNLOADED with the given path, writes the file, and broadcasts the outcome with the
 * request's autoplay extras. Like AudioCacheSaver, it runs in the foreground.
 */
package com.meldarex.sabou3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that ended for a cache file other than the current one: marks the item
 * cached and downloaded in that file's map and writes the file back.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The id is one past the saver's, so this notification does not replace the saver's.
        startForeground(AudioCacheSaver.NOTIFICATION_ID + 1, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without sending a broadcast.
        if (!"com.example.sabou3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;

        String filename = intent.getStringExtra("com.example.sabou3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.sabou3.extra.KEY");
        String path = intent.getStringExtra("com.example.sabou3.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            File file = getFileStreamPath(filename);
            // A registered map is changed in place, so its other holders see the update at once;
            // otherwise the saved file is read, or a new empty map is used when no file exists.
            if (map==null) {
                map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
            }
            map.setFilePath(key, path);
            map.setCached(key, true);
            // setState keeps the item's current progress, so an item created just now becomes
            // DOWNLOADED with progress 0.
            map.setState(key, CacheItem.ItemState.DOWNLOADED);
            // Changes to a registered map remain even when a cancel skips the write.
            result = "CANCELLED";
            if (!cancelled) {
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // result stays ERROR
        }
        Intent broadcast = new Intent("com.example.sabou3.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.sabou3.extra.KEY", key);
        broadcast.putExtra("com.example.sabou3.extra.PATH", path);
        broadcast.putExtra("com.example.sabou3.extra.AUTOPLAY", intent.getBooleanExtra("com.example.sabou3.extra.AUTOPLAY", false));
        // The cast picks the Parcelable overload of putExtra for the generic result of
        // getParcelableExtra; when the request has no such extra, null is put.
        broadcast.putExtra("com.example.sabou3.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.example.sabou3.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
