/*
 * Loads a saved cache file on the IntentService worker thread. onHandleIntent reads the named file
 * through read and registers the resulting map with AudioCacheService unless the service was
 * destroyed meanwhile. It then sends a local broadcast whose action suffix names the outcome.
 * AudioCacheUpdater also uses the static read.
 */
package com.meldarex.sabou3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads a cache file from the app's files folder into an AudioCacheMap, registers the map with
 * AudioCacheService under the file's name and reports the result by a local broadcast.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile; a load
     * that finishes after that is reported as CANCELLED and is not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a map written by AudioCacheSaver.write
     */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        // The buffer is sized by the file's length; if the file turns out shorter, readFully
        // throws an EOFException, which onHandleIntent reports as ERROR.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        JSONArray items = new JSONObject(new String(data, StandardCharsets.UTF_8)).getJSONArray("items");
        // The map gets no MapListener, so the files of items dropped past the capacity are deleted
        // without any report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        for (int i = 0; i < items.length(); i++) {
            JSONObject object = items.getJSONObject(i);
            CacheItem item = new CacheItem(object.getString("key"));
            item.filePath = object.getString("path");
            item.cached = object.getBoolean("cached");
            // valueOf throws IllegalArgumentException for a state name that ItemState lacks, and
            // onHandleIntent catches that as ERROR.
            item.state = CacheItem.ItemState.valueOf(object.getString("state"));
            item.progress = object.getInt("progress");
            // Items come in the order AudioCacheSaver.write stored them, least recently used
            // first, so putting them one by one rebuilds the same access order; past the capacity
            // the earliest ones are dropped.
            map.put(item);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.sabou3.extra.FILENAME");
        String result;
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = read(file);
                // Set before the check, so a destroyed service reports CANCELLED while a live one
                // overwrites it with LOADED.
                result = "CANCELLED";
                if (!cancelled) {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        // The action ends in FILE_NOT_FOUND, CANCELLED, LOADED or ERROR, for example
        // com.example.sabou3.AudioCacheLoader.broadcast.LOADED.
        Intent broadcast = new Intent("com.example.sabou3.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.sabou3.extra.FILENAME", filename);
        // The request's merge flag, false when absent, travels with the result, so the receiver
        // can merge the loaded map and delete the file instead of selecting it.
        broadcast.putExtra("com.example.sabou3.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.sabou3.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
