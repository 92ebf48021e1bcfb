/*
 * Declares what a client bound to the audio cache service can call: change an item's cached flag,
 * progress and state, read items, file paths and the cache folder, start or queue downloads, and
 * delete from the cache; StatusListener gets each item's new state by key.
 */
package com.meldarex.sabou3;

import android.app.PendingIntent;

/**
 * What a bound client can do with the audio cache
 */
public interface AudioCacheController {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemState state);
    }

    void setCached(String key, boolean cached);

    void setProgress(String url, int percent);

    void setProgressWithState(String url, int percent, CacheItem.ItemState state);

    void setState(String url, CacheItem.ItemState state);

    CacheItem getItem(String key);

    String getFilePath(String key);

    String getFileName(String key);

    String getCacheDirectory();

    boolean startDownload(String url, boolean overWrite, boolean autoPlay, PendingIntent playIntent);

    boolean enqueueDownload(String url);

    boolean deleteCache(String fileName);
}
