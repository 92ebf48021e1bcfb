package com.meldarex.sabou3;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The items of one audio cache file by key, least recently used first. Past its capacity the least
 * recently used item is dropped and its file deleted.
 */
public class AudioCacheMap {

    /**
     * Gets the result of deleting the file of an item dropped past the capacity
     */
    public interface MapListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /**
     * With capacity 0, every put is dropped at once, so this map stays empty. A put still deletes
     * the item's file if one exists.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The folder where downloads go, set by AudioCacheService from its Context */
    static String cacheDirectory = "";

    public MapListener mapListener;
    public AudioCacheController.StatusListener statusListener;

    private final int capacity;
    /**
     * Access order: get and put move a key to the end, so iteration runs from least to most
     * recently used. Even getItem counts as a use.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, MapListener mapListener) {
        this.capacity = capacity;
        this.mapListener = mapListener;
    }

    /**
     * Brings the items of other into this map, replacing those with the same key
     */
    public synchronized void merge(AudioCacheMap other) {
        // Only copies come in, so the two maps never share a CacheItem. Other's items keep their
        // order and end up as the most recently used here.
        for (CacheItem item : other.copyItems()) {
            put(item);
        }
    }

    /**
     * The copies are taken under the lock, so callers can read them without holding it.
     */
    synchronized CacheItem[] copyItems() {
        CacheItem[] copies = new CacheItem[items.size()];
        int i = 0;
        for (CacheItem item : items.values()) {
            copies[i++] = item.copy();
        }
        return copies;
    }

    /**
     * Adds the item, dropping the least recently used ones past the capacity
     */
    synchronized void put(CacheItem item) {
        items.put(item.key, item);
        // The iterator is made after the put, so the item just added is last. It is dropped only
        // when the capacity is 0.
        Iterator<CacheItem> eldest = items.values().iterator();
        while (items.size() > capacity) {
            CacheItem dropped = eldest.next();
            eldest.remove();
            File file = new File(dropped.filePath);
            // An empty path means there is no file. The listener hears only of files that existed,
            // together with whether deleting them worked.
            if ((dropped.filePath.length()>0) && file.exists()) {
                boolean success = file.delete();
                if (mapListener!=null) {
                    mapListener.onFileDeleted(dropped.key, dropped.filePath, success);
                }
            }
        }
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        // Creating a missing item puts it, which may drop the least recently used one.
        if (item==null) {
            item = new CacheItem(key);
            put(item);
        }
        return item;
    }

    private void changed(CacheItem item) {
        if (statusListener!=null) {
            statusListener.onStatusChanged(item.key, item.state);
        }
    }

    public boolean isDownloading(String key) {
        CacheItem.ItemState state = getItem(key).state;
        return (state==CacheItem.ItemState.QUEUED) || (state==CacheItem.ItemState.DOWNLOADING);
    }

    /**
     * Keeps the item's current progress.
     */
    public void setState(String key, CacheItem.ItemState state) {
        setProgressAndState(key, getItem(key).progress, state);
    }

    public void setCached(String key, boolean cached) {
        CacheItem item;
        synchronized (this) {
            item = itemFor(key);
            if (item.cached==cached) return;
            item.cached = cached;
        }
        // The listener runs outside the lock, and only after a real change.
        changed(item);
    }

    public void setProgress(String key, int percent) {
        setProgressAndState(key, percent, getItem(key).state);
    }

    public void setProgressAndState(String key, int percent, CacheItem.ItemState state) {
        CacheItem item;
        synchronized (this) {
            item = itemFor(key);
            if ((item.progress==percent) && (item.state==state)) return;
            item.progress = percent;
            item.state = state;
        }
        changed(item);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gets a fresh empty item that is not added to the map, so changes made to
        // it are lost.
        return item!=null ? item : CacheItem.empty();
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * A path in the cache folder for the file of url that no file holds yet
     */
    public String makeFilePath(String url) {
        String name = Integer.toHexString(url.hashCode()) + "_"
                + url.replaceFirst("[?#].*$", "").replaceFirst("^.*/", "").replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(cacheDirectory, name);
        // A taken name gets a counter in front, "1_", "2_" and so on. The file itself is not
        // created here.
        for (int n = 1; file.exists(); n++) {
            file = new File(cacheDirectory, n + "_" + name);
        }
        return file.getAbsolutePath();
    }

    public synchronized void setFilePath(String key, String path) {
        itemFor(key).filePath = path;
    }
}
