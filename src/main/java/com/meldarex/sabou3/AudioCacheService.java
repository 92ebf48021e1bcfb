/*
 * Coordinates the in-memory audio cache with worker services that download, load, save and update
 * cache files. Requests arrive through onStartCommand or the AudioCacheController methods, start
 * the matching worker, and the worker's local broadcasts come back to one of four inner receivers,
 * which update cacheMap, the pending-download set and the activeDownloads counter, then
 * rebroadcast under AudioCache actions. The fields currentFile, loadingFile, pendingSaveFile and
 * queuedLoadFile keep loads and saves of one file apart: a load requested while that file is
 * saving is queued and started when the save ends. lastChangeTime against lastSaveTime decides
 * whether a save is needed. The foreground notification stays up while activeDownloads is above
 * zero.
 */
package com.meldarex.sabou3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
   This service coordinates the work between the different file operation services
   (downloading,loading, saving and deleting) so ensuring that there are no conflicts
   between the services working on the same cache or file.

   It also maintains the current cacheMap to be used for the in-memory operations.
*/


public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Name of the cache file that cacheMap belongs to. It is stamped into each download request so
     * that results can be matched back to it, and it stays empty until selectCache runs.
     */
    String currentFile="";
    /**
     * File whose load is in progress. loadCache ignores repeat requests for it, and the loader
     * receiver only reports cancel and error results that match it. Only one name is held, so
     * starting a second load replaces the first.
     */
    private String loadingFile;
    /**
     * File whose save is in progress, or empty. startSaving refuses a second save of the same
     * name, and loadCache queues loads of it.
     */
    private String pendingSaveFile;
    /**
     * At most one load waiting for a save to end. A later request overwrites an earlier one.
     */
    private String queuedLoadFile="";

    /**
     * Static, so the registered maps are shared by every instance of the service and outlive a
     * destroyed instance. It is created on the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set by cacheStatusListener on every item state change and after loads. It is compared with
     * lastSaveTime in hasChangesSinceSave.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a save starts and copied into lastSaveTime when SAVED arrives. A change made
     * while the save was running is then still newer than lastSaveTime.
     */
    private long saveStartTime;


    /**
     * Get the max capacity of the cache
     */
    static int getCacheCapacity()
    {
        // Fixed capacity handed to every AudioCacheMap this service creates.
        return 1024;
    }


    /**
     * Register a cacheMap with its file name or remove it
     *
     * @param audioCacheMap null to remove
     */
    public static void registerCache(String fileName, AudioCacheMap audioCacheMap)
    {
        // A null or empty name is ignored, so nothing is put or removed. ConcurrentHashMap rejects
        // null keys, so this guard is needed.
        if ((fileName==null) || (fileName.length()<=0)) return;

        // Lazy creation. A null map value is routed to remove below, because ConcurrentHashMap
        // also rejects null values.
        if (cacheMaps==null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps==null) return;

        if (audioCacheMap!=null) {
            cacheMaps.put(fileName, audioCacheMap);
        } else {
            // Passing a null map drops the registration for the name.
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns the cached map for fileName or null if not found
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        // Returns null for an empty name and before any registration has created the registry.
        if ((fileName==null) || (fileName.length()<=0)) return null;
        if (cacheMaps==null) return null;

        return cacheMaps.get(fileName);
    }


    /**
     * Marks the file as not found in the preferences
     */
    private static void markNotFound(Context context, String fileName)
    {
        if ((fileName==null) || (fileName.length()<=0)) return;

        // Private preference file "AudioCacheService". For file "a.cache" the key written is
        // "notfound_a.cache" with value true. apply() commits asynchronously.
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences==null) return;

        SharedPreferences.Editor pe = preferences.edit();
        if (pe==null) return;
        pe.putBoolean("notfound_"+fileName,true);
        pe.apply();
    }


    // Notification for the foreground service
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused. Later PROGRESS updates change only the text and the bar on the same
     * builder. Its channel id "audio_cache" is the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    // Broadcast receivers for the file operations
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    private Set<String> pendingDownloads;

    public AudioCacheService() {
    }

    /**
     * Each call raises activeDownloads by one. The receivers lower it on completion, cancel or
     * error, and call stopForeground when it reaches zero. PROGRESS notifications reuse the same
     * id, so they replace this one.
     */
    private void startForegroundNotification(Notification notification)
    {
        // Start the foreground service
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }



    /**
     * Does nothing for an empty name, a null map, or a file already being saved. The saver gets
     * only the file name, so the map is registered under that name before the saver starts.
     */
    private void startSaving(String filename, AudioCacheMap map)
    {
        if ((filename==null) || (filename.length()<=0)) return;
        if (map==null) return;

        if (filename.equals(pendingSaveFile)) return;

        Intent saverIntent = new Intent(this,AudioCacheSaver.class);

        registerCache(filename,map);

        saverIntent.putExtra("com.example.sabou3.extra.FILENAME",filename);
        // Set before the saver starts, so that loadCache queues, rather than starts, a load of
        // this file until a saver result clears it.
        pendingSaveFile=filename;
        // Recorded for SAVED, which makes it the new lastSaveTime.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this,saverIntent);
    }

    private boolean hasChangesSinceSave()
    {
        // A strict comparison. A change stamped at 1000 with a save started at 1000 counts as
        // saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves currentFile with the current map only when something changed since the last completed
     * save. Used when downloads reach zero and on destroy.
     */
    private void saveIfChanged()
    {
        if (!hasChangesSinceSave()) return;

        startSaving(currentFile,cacheMap);
    }





    /**
     * Starts AudioCacheLoader for the name unless it is empty or already loading. A file still
     * being saved is parked in queuedLoadFile instead, and the saver receiver loads it once the
     * save ends.
     */
    final void loadCache(String filename)
    {
        if ((filename==null) || (filename.length()<=0)) return;
        if (filename.equals(loadingFile)) return;
        // A file that is being saved is loaded when its save ends
        if (filename.equals(pendingSaveFile)) {
            queuedLoadFile = filename;
            return;
        }

        Intent loadIntent = new Intent(this,AudioCacheLoader.class);
        loadIntent.putExtra("com.example.sabou3.extra.FILENAME",filename);

        loadingFile = filename;
        startService(loadIntent);

        // If this file was queued for load, remove it
        if (filename.equals(queuedLoadFile)) {
            queuedLoadFile="";
        }
    }

    /**
     * Makes fileName the current cache. If no map is registered under the name, an empty one is
     * created, registered and filled by a load from disk. Otherwise the registered map is reused
     * with this service's listeners, and when mergeToCurrent is set the current map is merged into
     * it first.
     */
    final void selectCache(String fileName, boolean mergeToCurrent)
    {
        boolean loadFile=false;
        // Try to get a cached cache
        AudioCacheMap map = getCacheMap(fileName);

        if (map==null) {
            // A new empty map gets both listeners, so its state changes reach this service before
            // the load completes.
            cacheMap = new AudioCacheMap(getCacheCapacity(), mapListener);
            cacheMap.statusListener = cacheStatusListener;
            registerCache(fileName,cacheMap);

            // Load from disk because it was not cached
            loadFile=true;
        } else {
            // We had the map cached so no need to load from disk
            map.mapListener = mapListener;
            map.statusListener = cacheStatusListener;
            // The merge is skipped when the registered map is already the current one, so a map is
            // never merged with itself.
            if ((mergeToCurrent) && (cacheMap!=null) && (map!=cacheMap)) {
                // Merge the current map to the old map of the target file if it exists
                // Obviously don't merge the current map with itself if we are
                // reloading the same file
                map.merge(cacheMap);
            }
            cacheMap = map;
        }

        // Set the current file
        currentFile = fileName;

        // Start loading
        if (loadFile) {
            loadCache(fileName);
        }
    }

    /**
     * Receives FileDownloader broadcasts. An event belongs to the current cache when its cache
     * file name equals currentFile. Events for other cache files are handled only if cacheMap
     * already shows the key as downloading.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String audioFileName = intent.getStringExtra("com.example.sabou3.extra.AUDIO_CACHE_FILENAME");

            // False when the broadcast carries no cache file name.
            boolean forCurrentFile = false;
            if ((audioFileName!=null) && (audioFileName.equals(currentFile))) {
                forCurrentFile = true;
            }

            if ("com.example.sabou3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.example.sabou3.extra.FROM_URI");
                if ((key==null) || (key.length()<=0)) return;
                // Only mark if for the current file or alredy marked in cacheMap
                if (!forCurrentFile && !cacheMap.isDownloading(key)) return;
                String path = intent.getStringExtra("com.example.sabou3.extra.TO_PATH");

                cacheMap.setState(key,CacheItem.ItemState.DOWNLOADING);

                // Adds the key to the pending set, so a later completion, cancel or error for it
                // lowers activeDownloads.
                markPending(key);

                broadcastDownloadBegins(key,path);

                return;
            }


            if ("com.example.sabou3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.sabou3.extra.FROM_URI");
                if ((key==null) || (key.length()<=0)) return;

                // Only mark if for the current file or already marked in cacheMap
                if (forCurrentFile || cacheMap.isDownloading(key)) {
                    String path = intent.getStringExtra("com.example.sabou3.extra.TO_PATH");

                    cacheMap.setCached(key, true);
                    cacheMap.setState(key, CacheItem.ItemState.DOWNLOADED);

                    boolean playWhenDownloaded = intent.getBooleanExtra("com.example.sabou3.extra.AUTOPLAY", false);
                    // Fires the caller's PendingIntent once the file is cached. A cancelled
                    // PendingIntent is ignored.
                    if (playWhenDownloaded) {
                        Parcelable mediaParcelable = intent.getParcelableExtra("com.example.sabou3.extra.AUTOPLAY_INTENT");
                        if (mediaParcelable != null) {
                            PendingIntent mediaIntent = (PendingIntent) mediaParcelable;
                            try {
                                mediaIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // Ignore
                            }
                        }
                    }

                    // Read before markCompleted, because that call removes the key and isPending
                    // would then be false.
                    boolean updateBookmarks = ((forCurrentFile) || (isPending(key)));

                    // Remove the key
                    markCompleted(key);

                    // Broadcast
                    broadcastDownloaded(key, path);

                    if (updateBookmarks) {
                        // The count is clamped at zero so that extra completions cannot drive it
                        // negative. At zero, unsaved changes are written and the foreground
                        // notification is removed.
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // If not forCurrentFile, we have finished the downloading for
                // another cache file so, we need to check its bookmarks and
                // update them if any is necessary
                if (!forCurrentFile) {
                    String to = intent.getStringExtra("com.example.sabou3.extra.TO_PATH");
                    if ((audioFileName==null) || (audioFileName.isEmpty())) return;
                    if ((key==null) || (key.isEmpty())) return;
                    if ((to==null) || (to.isEmpty())) return;
                    Intent updaterIntent = new Intent("com.example.sabou3.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent!=null) {
                        Bundle bundle = intent.getExtras();
                        // Copies the downloader's extras, such as the autoplay ones, and then the
                        // explicit puts below override the file name, key and path.
                        updaterIntent.putExtras(bundle);
                    }
                    // Set the cache filename to be updated
                    updaterIntent.putExtra("com.example.sabou3.extra.AUDIO_CACHE_FILENAME", audioFileName);
                    // Set the url and path
                    updaterIntent.putExtra("com.example.sabou3.extra.KEY", key);
                    updaterIntent.putExtra("com.example.sabou3.extra.PATH", to);
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
                return;
            }

            if ("com.example.sabou3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.example.sabou3.extra.FROM_URI");
                if ((key==null) || (key.length()<=0)) return;

                // Only mark if for the current file or alredy marked in cacheMap
                if (!forCurrentFile && !cacheMap.isDownloading(key)) return;

                // A missing extra reads as 0.
                long progress = intent.getLongExtra("com.example.sabou3.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.example.sabou3.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.example.sabou3.extra.TO_PATH");
                String name = "";

                // Shows only the last path segment. "/files/audio_cache/song.mp3" becomes
                // "song.mp3". A path with no '/' falls back to '\', and a path with neither
                // separator is shown whole.
                if (path!=null) {
                    name = path;
                    int pos = name.lastIndexOf('/');
                    if (pos<0) pos = name.lastIndexOf('\\');
                    if (pos>=0) name = name.substring(pos+1);
                }

                // Progress and total are in bytes, and the bar is determinate.
                Notification notification = getNotificationBuilder().setContentText(name)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                // Same id as startForeground, so the foreground notification itself is updated.
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }

            if ("com.example.sabou3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.sabou3.extra.FROM_URI");
                if ((key==null) || (key.length()<=0)) return;

                // Only mark if for the current file or alredy marked in cacheMap
                if (!forCurrentFile && !cacheMap.isDownloading(key)) return;

                // The state is set even when the key is not pending, but the counter is only
                // lowered for the current file or for a pending key.
                cacheMap.setState(key,CacheItem.ItemState.CANCELLED);

                if (forCurrentFile || isPending(key)) {
                    markCompleted(key);

                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.example.sabou3.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.sabou3.extra.FROM_URI");
                if ((key==null) || (key.length()<=0)) return;

                // Only mark if for the current file or alredy marked in cacheMap
                if (!forCurrentFile && !cacheMap.isDownloading(key)) return;

                cacheMap.setState(key,CacheItem.ItemState.ERROR);

                String error = intent.getStringExtra("com.example.sabou3.extra.ERROR_MESSAGE");
                // A downloader message is rebroadcast in the FILE extra. Without one, the generic
                // error with an empty FILE is sent.
                if ((error!=null) && (error.length()>0)) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.example.sabou3.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.example.sabou3.extra.FILE", error);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }

                if (forCurrentFile || isPending(key)) {
                    markCompleted(key);

                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * False after markCompleted has emptied the set, because the set is then null.
     */
    final boolean isPending(String key)
    {
        return (pendingDownloads!=null) && (key!=null) && (pendingDownloads.contains(key));
    }


    private void markPending(String key)
    {
        // Created on the first use and dropped again when emptied.
        if (pendingDownloads==null) {
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(key);
    }

    private void markCompleted(String key)
    {
        if (pendingDownloads!=null) {
            pendingDownloads.remove(key);

            // Releasing the empty set keeps isPending false for every key until the next
            // markPending.
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }


    /**
     * Called by AudioCacheMap with a uri, a path and a success flag. Success becomes a DELETED
     * broadcast, and failure becomes an ERROR carrying the formatted message.
     */
    private AudioCacheMap.MapListener mapListener = (uri, path, success) -> {
        if (success) {
            broadcastDeleted(uri,path);
        } else {
            broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Field initializers run in textual order, so mapListener above is already set here. The
     * status listener is attached only in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getCacheCapacity(), mapListener);

    /**
     * Receives AudioCacheLoader results. LOADED with MERGE_AND_DELETE folds an old cache file into
     * the current cache and removes the old file. Plain LOADED is adopted only for currentFile.
     * Cancel and error are reported only for the file in loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.sabou3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.sabou3.extra.FILENAME");

                if ((filename==null) || (filename.length()<=0)) return;

                boolean deleteFile = intent.getBooleanExtra("com.example.sabou3.extra.MERGE_AND_DELETE", false);

                // Only merge and delete the old cache and don't change the current cache
                if (deleteFile) {
                    if ((filename==null) || (filename.length()<=0)) return;
                    // The current file is never merged away and deleted.
                    if (filename.equals(currentFile)) return;

                    // Returns when no map is registered under the old name, so no merge or delete
                    // happens.
                    AudioCacheMap toDeleteCache = getCacheMap(filename);
                    if (toDeleteCache==null) return;

                    // Merge the old map with the current map
                    if (toDeleteCache!=null) {
                        toDeleteCache.mapListener = mapListener;
                        toDeleteCache.statusListener = cacheStatusListener;
                        if ((toDeleteCache!=cacheMap) && (cacheMap!=null)) {
                            // Obviously don't merge the current map to itself
                            toDeleteCache.merge(cacheMap);
                        }
                        cacheMap = toDeleteCache;
                        // The combined map is registered under the current name. The old name is
                        // removed from the registry below.
                        registerCache(currentFile,cacheMap);
                    }

                    // getFileStreamPath resolves the bare name inside the app's private files
                    // directory.
                    File file = getFileStreamPath(filename);
                    String path = file.getAbsolutePath();
                    // Delete the file when the merge has completed
                    if (file.exists()) {
                        // The delete result is not used.
                        FileDeleteTask.Listener completed = success -> {
                        };
                        new FileDeleteTask(completed).execute(path);
                    }

                    // Mark the file as not found
                    markNotFound(AudioCacheService.this, filename);

                    // Remove from the map
                    if ((filename!=null) && (filename.length()>0) && (cacheMaps!=null)) {
                        cacheMaps.remove(filename);
                    }

                    // Update the last change time
                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(filename);

                    return;
                }

                // If this is the currently selected cache, use it as current
                if (filename.equals(currentFile)) {
                    // Adopts the map registered under the name and merges the current map into it.
                    // loadingFile is cleared only after this call, so if no map is registered, the
                    // loadCache that selectCache starts returns early because the name still
                    // equals loadingFile.
                    selectCache(filename,true);

                    // The file has just been loaded, so a queued load of it is dropped.
                    if (filename.equals(queuedLoadFile)) {
                        queuedLoadFile = "";
                    }

                    // Update the last change time
                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(filename);

                    loadingFile = "";
                }
                // LOADED for a name that is neither current nor merge-and-delete is ignored.
                return;
            }

            if ("com.example.sabou3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.sabou3.extra.FILENAME");
                // Only the load this service is tracking is reported and cleared.
                if ((filename!=null) && (filename.equals(loadingFile))) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
                return;
            }

            if ("com.example.sabou3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.sabou3.extra.FILENAME");

                // For merge-and-delete a missing file is only marked not found, and nothing is
                // broadcast.
                if (intent.getBooleanExtra("com.example.sabou3.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                return;
            }

            if ("com.example.sabou3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.sabou3.extra.FILENAME");
                // Loader errors during merge-and-delete are not reported.
                if (!intent.getBooleanExtra("com.example.sabou3.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && (filename.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }


    /**
     * Outside listener told about every item state change, when one is set.
     */
    private AudioCacheController.StatusListener statusListener;

    /**
     * Attached to every map this service adopts. Each state change stamps lastChangeTime, so a
     * later saveIfChanged writes it, then broadcasts STATUS_CHANGE and forwards the change.
     */
    private AudioCacheController.StatusListener cacheStatusListener = (key, state) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastStatusChange(key, state);
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    };


    /**
     * Receives AudioCacheSaver results for the file in pendingSaveFile. Each outcome clears
     * pendingSaveFile and starts any queued load. Only SAVED advances lastSaveTime, so after a
     * cancel or error the changes stay unsaved and a later saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.sabou3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.sabou3.extra.FILENAME");

                if ((filename != null) && (filename.equals(pendingSaveFile))) {
                    // The time the save started is compared with lastChangeTime in
                    // hasChangesSinceSave. Any status change made after it causes another save.
                    lastSaveTime = saveStartTime;

                    // Rebroadcast
                    broadcastSaved(filename);

                    pendingSaveFile="";

                    if ((queuedLoadFile!=null) && (queuedLoadFile.length()>0)) {
                        // pendingSaveFile is already empty here, so loadCache starts the loader
                        // instead of queueing the name again.
                        loadCache(queuedLoadFile);
                        queuedLoadFile="";
                    }
                }
                return;
            }

            if ("com.example.sabou3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.sabou3.extra.FILENAME");
                if ((filename != null) && (filename.equals(pendingSaveFile))) {
                    broadcastCancelled(filename);
                    pendingSaveFile="";

                    if ((queuedLoadFile!=null) && (queuedLoadFile.length()>0)) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile="";
                    }
                }
                return;
            }

            if ("com.example.sabou3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.sabou3.extra.FILENAME");
                if ((filename != null) && (filename.equals(pendingSaveFile))) {
                    broadcastError();
                    pendingSaveFile="";

                    if ((queuedLoadFile!=null) && (queuedLoadFile.length()>0)) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile="";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheUpdater results, which the downloader receiver requested for downloads of
     * other cache files. SAVED fires autoplay and always rebroadcasts DOWNLOADED. The counter is
     * lowered only for a key still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.sabou3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.example.sabou3.extra.KEY");
                if ((key==null) || (key.length()<=0)) return;

                String path = intent.getStringExtra("com.example.sabou3.extra.PATH");

                // Auto play requested after download completed
                boolean playWhenDownloaded = intent.getBooleanExtra("com.example.sabou3.extra.AUTOPLAY", false);
                if (playWhenDownloaded) {
                    Parcelable mediaParcelable = intent.getParcelableExtra("com.example.sabou3.extra.AUTOPLAY_INTENT");
                    if (mediaParcelable != null) {
                        PendingIntent mediaIntent = (PendingIntent) mediaParcelable;
                        try {
                            mediaIntent.send();
                        } catch (PendingIntent.CanceledException ce) {
                            // Ignore
                        }
                    }
                }

                // Guards against lowering the counter twice. If the downloader receiver already
                // completed this key because the current map was tracking it, isPending is now
                // false and only the broadcast is sent.
                boolean updateBookmarks = isPending(key);

                // Only if this is pending and was not marked completed yet
                if (updateBookmarks) {
                    // Remove the key from pending
                    markCompleted(key);

                    broadcastDownloaded(key, path);

                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
                return;
            }


            // Cancel and error only release a pending key and the counter. Nothing is rebroadcast.
            if ("com.example.sabou3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.sabou3.extra.KEY");
                if ((key!=null) && (key.length()>0) && (isPending(key))) {
                    markCompleted(key);
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.example.sabou3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.sabou3.extra.KEY");
                if ((key!=null) && (key.length()>0) && (isPending(key))) {
                    markCompleted(key);
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    // Local broadcasts
    final void broadcastDownloaded(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.sabou3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sabou3.extra.FROM_URI", key);
        intent.putExtra("com.example.sabou3.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.sabou3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sabou3.extra.FROM_URI", key);
        intent.putExtra("com.example.sabou3.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloadBegins(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.sabou3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sabou3.extra.FROM_URI", key);
        intent.putExtra("com.example.sabou3.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.sabou3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sabou3.extra.FROM_URI", key);
        intent.putExtra("com.example.sabou3.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String key, CacheItem.ItemState status)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.sabou3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name, and the key goes in the FILE extra.
        intent.putExtra("com.example.sabou3.extra.STATUS", status.name());
        intent.putExtra("com.example.sabou3.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.example.sabou3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error has an empty FILE extra.
        intent.putExtra("com.example.sabou3.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String key, String error)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.sabou3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message travels in ERROR_MESSAGE and the key in FILE.
        intent.putExtra("com.example.sabou3.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.example.sabou3.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }


    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.sabou3.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sabou3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.sabou3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sabou3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.sabou3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sabou3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Assigned in onCreate, and used for every receiver registration and broadcast.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, for later clients.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityUtil.context = getApplicationContext();
        // Static setup shared with other classes: the cache directory is "audio_cache" inside the
        // app's files directory.
        AudioCacheMap.cacheDirectory = new File(getFilesDir(), "audio_cache").getAbsolutePath();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create notification channel for Api 26 and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel if necessary
            NotificationChannel mChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Create the cache map if necessary
        if (cacheMap==null || cacheMap==AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getCacheCapacity(),mapListener);
        }
        cacheMap.statusListener = cacheStatusListener;


        // Each receiver is registered only while its field is null. onDestroy unregisters it and
        // nulls the field again.
        if (fileDownloaderReceiver==null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.example.sabou3.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.sabou3.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.sabou3.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.sabou3.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.sabou3.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver!=null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver==null) {
            IntentFilter saverFilter = new IntentFilter("com.example.sabou3.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.sabou3.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.sabou3.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver!=null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // No saver result has been seen by this receiver yet, so the save tracking starts
                // empty.
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver==null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.sabou3.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.sabou3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.sabou3.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.sabou3.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Load tracking starts empty for the same reason.
                loadingFile = "";
            }
        }

        if (updaterReceiver==null) {
            IntentFilter updaterFilter = new IntentFilter("com.example.sabou3.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.sabou3.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.sabou3.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {

        if (fileDownloaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver!=null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared so that the final saveIfChanged below is not refused as a duplicate of an
            // earlier save.
            pendingSaveFile="";
        }

        if (loaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver!=null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the saver receiver is gone, so this instance never sees the result of this
        // final save.
        saveIfChanged();

        // Clear the listeners of the cache
        if (cacheMap!=null) {
            // Detached so the map, which may still sit in the static registry, no longer calls
            // back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }

        // Don't keep the cache
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action. START and SET_ITEM only keep the service started. Every branch
        // returns START_NOT_STICKY, so the system does not restart the service after killing it.
        String action = intent.getAction();

        if (action.equals("com.example.sabou3.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }

        if (action.equals("com.example.sabou3.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.sabou3.extra.FILENAME");

            // An empty name falls back to currentFile. If both are empty, startSaving ignores the
            // request.
            if ((fileName==null) || (fileName.length()==0)) {
                if ((currentFile!=null) && (currentFile.length()>0)) {
                    fileName = currentFile;
                }
            }

            // With ONLY_IF_CHANGED set, nothing is saved unless a change is newer than the last
            // completed save.
            if (intent.getBooleanExtra("com.example.sabou3.extra.ONLY_IF_CHANGED",false)) {
                if (hasChangesSinceSave()) {
                    saveCache(fileName);
                }
            } else {
                saveCache(fileName);
            }
            return START_NOT_STICKY;
        }

        if (action.equals("com.example.sabou3.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.sabou3.extra.FILENAME");

            // The same fallback to currentFile as for saving. An empty result is ignored by
            // loadCache.
            if ((fileName==null) || (fileName.length()==0)) {
                if ((currentFile!=null) && (currentFile.length()>0)) {
                    fileName = currentFile;
                }
            }

            loadCache(fileName);
            return START_NOT_STICKY;
        }

        if (action.equals("com.example.sabou3.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }

        if (action.equals("com.example.sabou3.AudioCache.action.DOWNLOAD")) {

            String url = intent.getStringExtra("com.example.sabou3.extra.FROM_URI");
            boolean overWrite = intent.getBooleanExtra("com.example.sabou3.extra.OVERWRITE",false);
            boolean autoPlay = intent.getBooleanExtra("com.example.sabou3.extra.AUTOPLAY",false);
            PendingIntent playIntent = intent.getParcelableExtra("com.example.sabou3.extra.AUTOPLAY_INTENT");

            // The outcome is not reported back to the sender of the intent.
            startDownload(url, overWrite, autoPlay, playIntent);

            return START_NOT_STICKY;
        }

        if (action.equals("com.example.sabou3.AudioCache.action.DELETE")) {

            String url = intent.getStringExtra("com.example.sabou3.extra.FROM_URI");

            deleteCache(url);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Registers the current map under cacheFile and saves it under that name.
     */
    final void saveCache(String cacheFile)
    {
        startSaving(cacheFile,cacheMap);
    }

    @Override
    public final void setCached(String key, boolean cached)
    {
        if (cacheMap!=null) {
            // Each of these delegates does nothing, or returns an empty default, while cacheMap is
            // null, for example after onDestroy.
            cacheMap.setCached(key, cached);
        }
    }

    @Override
    public final void setProgress(String url, int percent)
    {
        if (cacheMap!=null) {
            cacheMap.setProgress(url,percent);
        }
    }


    @Override
    public final void setProgressWithState(String url, int percent, CacheItem.ItemState state)
    {
        if (cacheMap!=null) {
            cacheMap.setProgressAndState(url,percent,state);
        }
    }


    @Override
    public final void setState(String url, CacheItem.ItemState state)
    {
        if (cacheMap!=null) {
            cacheMap.setState(url,state);
        }
    }

    @Override
    public final CacheItem getItem(String key)
    {
        // Without a map the result is CacheItem.empty() rather than null.
        return cacheMap!=null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean isDownloading(String key)
    {
        return cacheMap!=null ? cacheMap.isDownloading(key) : false;
    }

    public final boolean isCached(String key)
    {
        return cacheMap!=null ? cacheMap.isCached(key) : false;
    }

    @Override
    public final String getFilePath(String key) {

        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    @Override
    public final String getFileName(String key)
    {
        return cacheMap!=null ? cacheMap.getFileName(key) : "";
    }

    @Override
    public final String getCacheDirectory()
    {
        return cacheMap!=null ? cacheMap.getCacheDirectory() : "";
    }

    /**
     * Returns true without a second request when the url is already pending, and when an existing
     * cached file can be reused. Returns false for a missing map, an empty url or no connectivity.
     * Otherwise it raises the foreground count, marks the item QUEUED, sends the request to
     * FileDownloader and marks the url pending.
     */
    @Override
    public final boolean startDownload(String url, boolean overWrite, boolean autoPlay, PendingIntent playIntent)
    {
        if (isPending(url)) {
            return true;
        }

        if (cacheMap==null) return false;
        if ((url==null) || (url.length()<=0)) return false;

        // If file already downloaded and not over-write then just broadcast
        if (!overWrite && (cacheMap.isCached(url))) {

            String path = cacheMap.getFilePath(url);

            // A cached entry whose file is gone falls through and is downloaded again.
            if ((new File(path)).exists()) {
                cacheMap.setState(url, CacheItem.ItemState.READY);
                broadcastAlreadyInCache(url, path);
                return true;
            }
        }

        // Checked before the notification is started, so a refused request does not change
        // activeDownloads.
        if (!ConnectivityUtil.isConnected()) return false;

        // The foreground notification is started and activeDownloads is incremented only for a
        // download that is requested. Its completion, cancel or error broadcast brings the count
        // back down.
        Notification notification = getNotificationBuilder().setContentText("").build();
        startForegroundNotification(notification);

        cacheMap.setState(url, CacheItem.ItemState.QUEUED);

        File dir = new File(cacheMap.getCacheDirectory());
        // The result of mkdirs is not used. An existing directory is fine.
        dir.mkdirs();

        String tempPath = cacheMap.makeFilePath(url);

        // Update the path
        cacheMap.setFilePath(url,tempPath);

        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

        intent.putExtra("com.example.sabou3.extra.FROM_URI", url);
        intent.putExtra("com.example.sabou3.extra.TO_PATH", cacheMap.getFilePath(url));
        intent.putExtra("com.example.sabou3.extra.ACCEPT_HEADER", "audio/*");

        intent.putExtra("com.example.sabou3.extra.AUTOPLAY", autoPlay);

        // Stamps the current cache name. If the user switches files before the download ends, the
        // results take the other-file path in FileDownloaderReceiver.
        intent.putExtra("com.example.sabou3.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.example.sabou3.extra.TIMESTAMP", System.currentTimeMillis());

        if (playIntent != null)
            intent.putExtra("com.example.sabou3.extra.AUTOPLAY_INTENT", playIntent);
        intent.putExtra("com.example.sabou3.extra.OVERWRITE", false);

        ArrayList<String> unacceptableTypes = new ArrayList<>();
        // A response typed text/html is listed as not acceptable as audio.
        unacceptableTypes.add("text/html");//Html document type
        intent.putStringArrayListExtra("com.example.sabou3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

        startService(intent);

        // Marks the url pending, so a repeated request returns early and the downloader receiver
        // lowers the counter when this download ends.
        markPending(url);

        return true;
    }

    @Override
    public final boolean enqueueDownload(String url)
    {
        return startDownload(url,false,false,null);
    }

    /**
     * Deletes the cached file for a url key. Returns false when there is no map, no key or nothing
     * cached. When the stored path is empty, nothing is changed and true is returned. A file
     * already missing only resets the item to uncached and READY.
     */
    @Override
    public final boolean deleteCache(String fileName)
    {
        if (cacheMap==null) return false;
        if ((fileName==null) || (fileName.length()<=0)) return false;

        if (!cacheMap.isCached(fileName)) return false;

        final String path = cacheMap.getFilePath(fileName);
        // If already deleted
        if ((path==null) || (path.length()<=0)) {
            return true;
        }

        File file = new File(path);
        if (!file.exists()) {
            cacheMap.setCached(fileName,false);
            cacheMap.setState(fileName,CacheItem.ItemState.READY);
            return true;
        }

        // Runs when the background delete ends. On success the item is reset and DELETED is
        // broadcast, otherwise an ERROR with the path is sent.
        FileDeleteTask.Listener completed = confirmed -> {
            if (confirmed) {
                cacheMap.setCached(fileName,false);
                cacheMap.setState(fileName,CacheItem.ItemState.READY);
                broadcastDeleted(fileName,path);
            } else {
                broadcastErrorFor(fileName, getString(R.string.unable_to_delete_file, path));
            }
        };

        //noinspection unchecked
        new FileDeleteTask(completed).execute(path);
        // True means the delete was started, not that it succeeded. The result arrives through the
        // listener.
        return true;
    }
}
