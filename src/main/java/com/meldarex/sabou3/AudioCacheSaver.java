/*
 * Serializes a cache map to JSON for AudioCacheLoader.read to read back. onHandleIntent looks up
 * the map that AudioCacheService registered under the requested file name, writes it with write
 * and broadcasts SAVED, CANCELLED or ERROR. The service enters the foreground in onCreate.
 * AudioCacheUpdater reuses write and notification.
 */
package com.meldarex.sabou3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map that AudioCacheService registered under a file name to that file in the app's
 * files folder and reports the result by a local broadcast.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * AudioCacheUpdater uses this id plus one, so the two services' foreground notifications have
     * different ids.
     */
    static final int NOTIFICATION_ID = 2;

    /**
     * Checked only before writing starts, so a write that is already under way still finishes.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a service that was started with startForegroundService
     */
    static Notification notification(Context context) {
        // Uses the "audio_cache" channel with the platform download icon; the title comes from a
        // string resource.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    /**
     * Writes the items of map, least recently used first, so that AudioCacheLoader.read gives the
     * same map back
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        JSONArray items = new JSONArray();
        // copyItems takes a snapshot under the map's lock, in least-recently-used-first order, so
        // changes to the map while the JSON is built do not reach the output.
        for (CacheItem item : map.copyItems()) {
            items.put(new JSONObject().put("key", item.key).put("path", item.filePath)
                    .put("cached", item.cached).put("state", item.state.name()).put("progress", item.progress));
        }
        // MODE_PRIVATE replaces whatever the file held before.
        try (FileOutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
            out.write(new JSONObject().put("items", items).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForegroundService requires the service to call startForeground soon after it
        // starts, so it does so at creation.
        startForeground(NOTIFICATION_ID, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.sabou3.extra.FILENAME");
        // Null when nothing is registered under the name, which leaves the result as ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // A destroyed service reports CANCELLED even when a map exists.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map!=null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // result stays ERROR
            }
        }
        // For example com.example.sabou3.AudioCacheSaver.broadcast.SAVED, with the file name as an
        // extra.
        Intent broadcast = new Intent("com.example.sabou3.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.sabou3.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
