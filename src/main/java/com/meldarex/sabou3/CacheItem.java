package com.meldarex.sabou3;

/**
 * One item of an audio cache: the key (the URL it was downloaded from), the path of its file,
 * whether that file is cached, its state and its download progress in percent.
 */
public class CacheItem {

    public enum ItemState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    public String filePath = "";
    public boolean cached;
    public ItemState state = ItemState.READY;
    public int progress;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * The item returned for a key that is not in the cache
     */
    public static CacheItem empty() {
        // A new object each time, with key "", no path, READY and progress 0. It belongs to no
        // map.
        return new CacheItem("");
    }

    /**
     * Every field is a String, boolean, enum or int, so the copy shares no mutable state with this
     * item.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem(key);
        item.filePath = filePath;
        item.cached = cached;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
