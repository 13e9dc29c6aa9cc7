/*
 * Keeps an index of downloaded audio files keyed by source URI and coordinates the services that
 * download files, load and save index files, and record downloads into index files other than the
 * current one. Commands arrive through onStartCommand actions or through the public
 * CacheController methods on a bound instance. Work is handed off with intents, and results come
 * back as local broadcasts to the four inner receivers, which update currentCache and rebroadcast
 * outcomes under the AudioCache action names. Maps travel between this service and the saver
 * through the static cacheMaps table, keyed by index file name. savingFile and loadingFile let one
 * save and one load run per name, pendingDownloads and pendingCount decide when to leave the
 * foreground, and the change and save timestamps decide whether a save is needed.
 */
package com.miritix.titi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service driven by action intents and as a bound CacheController whose
 * public methods act on currentCache directly, so both entry points share the same fields.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Static, so it is shared across service instances and a map parked by startSaver or
     * selectFile can be found by its index file name alone. It is created lazily by putCacheMap
     * and stays null until the first put; ConcurrentHashMap allows access from several threads
     * without outside locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Assigned in onCreate; every receiver registration and every broadcast helper goes through
     * it, so none of those may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the index file whose save is in flight, or empty when none. startSaver drops a
     * second request for the same name, and the saver receiver acts only on results whose name
     * matches it.
     */
    private String savingFile;
    /**
     * Wall-clock time of the latest status change or applied load; hasUnsavedChanges compares it
     * with lastSaveMillis.
     */
    private long lastChangeMillis;
    private AudioCacheSaverReceiver saverReceiver;
    private long lastSaveMillis;
    /**
     * Stamped when startSaver launches a save, before the saver runs, and copied into
     * lastSaveMillis only when the matching SAVED result arrives.
     */
    private long saveStartMillis;
    /**
     * Name of the index file whose normal load is in flight, or empty. loadCache skips a repeat
     * request for it, and each loader result for that name clears it so the next load can start.
     */
    private String loadingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The index map that every URI query, status change and download result acts on. It is
     * replaced when another index file is opened or merged in, and set to null in onDestroy.
     */
    AudioCacheMap currentCache;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private String currentFile = ""; // cache index file currently loaded
    private String queuedFile = ""; // cache file to load once the running save is finished
    /**
     * URIs whose download this service started or saw start and has not yet seen end. Created on
     * the first add and reset to null once it empties, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started by startDownload that still hold the foreground notification.
     * Each finish path decrements it and clamps it at zero; reaching zero saves the index if
     * changed and calls stopForeground.
     */
    private int pendingCount;
    /**
     * Optional extra receiver of status changes; statusForwarder calls it after sending the
     * broadcast, only when it is non-null.
     */
    private CacheController.StatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Stores a map under its index file name, or removes the entry when map is null. A null or
     * empty name is ignored, so it never becomes a key; the table is created on first use.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() == 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;

        if (map != null) {
            cacheMaps.put(fileName, map);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before the table exists, or when nothing is parked
     * under that name; openCache and mergeAndDeleteCache take null to mean there is no map in
     * memory for that file.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() == 0) return null;
        if (cacheMaps == null) return null;

        return cacheMaps.get(fileName);
    }

    /**
     * Builds both listeners here so that currentCache, created in this constructor, and every map
     * opened later share the same two instances; the status listener is attached to maps in
     * onCreate, openCache and mergeAndDeleteCache, not here.
     */
    public AudioCacheService() {
        super();

		/* Audio cache - broadcast the result of deleting a cached file */
        cacheListener = new AudioCacheMap.CacheListener() {
            @Override
            public final void onFileDeleted(String uri, String path, boolean deleted) {

                // A successful deletion becomes a DELETED broadcast with URI and path; a failed
                // one becomes an ERROR broadcast with a localized message that includes the path.
                if (deleted) {
                    broadcastDeleted(uri, path);
                } else {
                    broadcastFileError(uri, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        // This map gets only the delete listener for now; onCreate keeps it, since it is neither
        // null nor the EMPTY instance, and then attaches statusForwarder.
        currentCache = new AudioCacheMap(cacheListener);

        // Each status change in an attached map stamps lastChangeMillis, which is what makes
        // hasUnsavedChanges true, then goes out as a STATUS_CHANGE broadcast with the status enum
        // name and the URI, and last to listener when one is set.
        statusForwarder = new CacheController.StatusListener() {
            @Override
            public final void onStatusChanged(String uri, CacheItem.CacheStatus status) { // forward status changes to other classes
                lastChangeMillis = System.currentTimeMillis();
                {
                    // broadcast status changes
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.miritix.titi.AudioCache.broadcast.STATUS_CHANGE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.miritix.titi.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.miritix.titi.extra.FILE", uri);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (listener != null) {
                    listener.onStatusChanged(uri, status);
                }
            }
        };

    }

    /**
     * Called when the last pending download ends and from onDestroy. It always saves under
     * currentFile; when currentFile is empty, startSaver returns without saving.
     */
    private void saveIfChanged() {
        // saves the current cache index file if changed, else does nothing
        if (hasUnsavedChanges()) {
            saveCacheFile(currentFile);
        }
    }

    /**
     * Records in the service's private preferences that an index file is absent, under the key
     * notfound_ followed by the name; loadIfNeeded reads the same key and stops requesting such
     * files. apply writes to disk in the background, but the in-memory preferences show the new
     * value at once.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() == 0) return;

        android.content.SharedPreferences privPrefs;
        privPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor  editor;
        if (privPrefs != null) {
            editor = privPrefs.edit();
        } else {
            editor = null;
        }
        if (editor != null) {
            final String KEY = "notfound_" + fileName;
            editor.putBoolean(KEY, true);
            editor.apply();
        }

    }

    /**
     * The intent carries only the file name, so the map is parked in cacheMaps under that name
     * first and is reachable through getCacheMap. A request for the name already being saved is
     * dropped; a save of a different name replaces savingFile, after which only the newer save's
     * result is matched.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() == 0) return;
        if (map == null) return;
        if (fileName.equals(savingFile)) return;

        Intent saveCache = new Intent(this, AudioCacheSaver.class);
        putCacheMap(fileName, map);
        saveCache.putExtra("com.miritix.titi.extra.FILENAME", fileName);
        savingFile = fileName;
        // ContextCompat.startForegroundService uses startForegroundService on API 26 and later and
        // startService below that.
        saveStartMillis = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saveCache);
    }

    /**
     * Makes fileName the current index. With no map parked under the name, a fresh empty map
     * becomes current at once, is parked, and a load is started; the LOADED handler later calls
     * back in with merge true and takes whatever map is parked under the name then. With a parked
     * map, that map takes over both listeners, optionally receives the outgoing map through merge,
     * and becomes current. currentFile is set in both cases, which is what lets the LOADED handler
     * recognize the result.
     */
    private void openCache(String fileName, boolean merge) {
        AudioCacheMap cache = getCacheMap(fileName);
        if (cache == null) {
            currentCache = new AudioCacheMap(cacheListener);
            currentCache.statusListener = statusForwarder;
            putCacheMap(fileName, currentCache);
            loadCache(fileName);
        } else {
            cache.deleteListener = cacheListener;
            cache.statusListener = statusForwarder;
            // The identity check keeps a map from merging into itself, which is the case when the
            // LOADED handler reopens the map that is already current.
            if (merge && currentCache != null && cache != currentCache) {
                // merge the previous cache into the newly loaded one
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        currentFile = fileName;
    }

    /**
     * Unsaved means a status change or a load was stamped after the last confirmed save. Both
     * stamps start at 0, so a fresh service reports no changes. lastSaveMillis takes the time the
     * save started when its SAVED broadcast arrives, so a change made while it ran stays unsaved.
     */
    private boolean hasUnsavedChanges() {
        // Example: a status change stamped at 1500 after a save that started at 1200 gives 1500 >
        // 1200, so the index counts as unsaved.
        return (lastChangeMillis > lastSaveMillis);
    }

    /**
     * Folds a secondary index file whose map is parked under fileName into the current index, then
     * removes that file from disk, marks it not found and drops its cacheMaps entry. Returns false
     * without changing anything for an empty name, for the current file itself, or when no map is
     * parked under the name. The secondary map becomes current and is re-parked under currentFile,
     * so the current file name stays while its contents now come from the merged map.
     */
    private boolean mergeAndDeleteCache(String fileName) {
        if (fileName == null || fileName.length() == 0) return false;
        if (fileName.equals(currentFile)) return false;

        AudioCacheMap cache = getCacheMap(fileName);
        if (cache == null) {
            return false;
        } else {
            // add paths from cache file to currentCache
            if (cache != null) {
                cache.deleteListener = cacheListener;
                cache.statusListener = statusForwarder;
                if (cache != currentCache && currentCache != null) {
                    // The outgoing current map is passed into the secondary map's merge, so the
                    // secondary map object is the one that survives and becomes current.
                    cache.merge(currentCache);
                }
                currentCache = cache;
                putCacheMap(currentFile, currentCache);
            }
            // getFileStreamPath resolves the name inside the app's private files directory.
            // FileDeleter runs with its result ignored, while the name is marked not found right
            // away, so loadIfNeeded stops requesting the file even if the deletion fails.
            File file = this.getFileStreamPath(fileName);
            String path = file.getAbsolutePath();
            if (file.exists()) new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public final void onDeleted(boolean result) {
                    // result is ignored
                }
            }).execute(path);
            // update shared preferences to indicate that file no longer exists
            markNotFound(this, fileName);
            // remove cacheMaps entry
            if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                cacheMaps.remove(fileName);
            }
            return true;
        }
    }

    /**
     * Built once and reused, so progress updates only change the text and the bar on the same
     * builder. The channel id matches the channel created in onCreate, and setOnlyAlertOnce keeps
     * repeated updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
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

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service. Because onUnbind returns true, the
        // system calls onRebind instead of onBind when clients bind again after all have unbound.
        return new AudioServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any receiver registration below and before any broadcast helper runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // register notification channel for Android O compatibility

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from API 26. Low importance, secret lockscreen visibility, and no
        // badge, lights or vibration keep the ongoing download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Keeps the map from the constructor unless it is missing or the shared EMPTY instance; in
        // both cases statusForwarder is attached so status changes are stamped and broadcast.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(cacheListener);
        }
        currentCache.statusListener = statusForwarder; // will receive status updates

        // Each receiver is registered only while its field is null, and onDestroy nulls the field
        // after unregistering, so this instance never registers the same receiver twice.
        if (downloaderReceiver == null) {
            // Listens for the five FileDownloader outcomes. DOWNLOADING and PROGRESS arrive during
            // a transfer; the handlers treat DOWNLOADED, CANCELLED and ERROR as ending it.
            IntentFilter filter = new IntentFilter("com.miritix.titi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.miritix.titi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.miritix.titi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.miritix.titi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.miritix.titi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.titi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.miritix.titi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.miritix.titi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts as empty rather than null, the same idle value the saver receiver
                // restores after each result.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.titi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.miritix.titi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.miritix.titi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.miritix.titi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // AudioCacheUpdater results are for downloads recorded into index files other than the
            // current one; the DOWNLOADED branch of FileDownloaderReceiver is what starts the
            // updater.
            IntentFilter filter = new IntentFilter("com.miritix.titi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.miritix.titi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.miritix.titi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result broadcast can change state during
        // teardown; the in-flight save and load names are cleared along with them, since their
        // results can no longer arrive here.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the saver receiver is gone, so this save's SAVED result is never received and
        // lastSaveMillis is not updated by it.
        saveIfChanged();

        // Detaching the listeners stops the map from stamping or broadcasting through this
        // destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // Parked maps outlive the service, so they no longer hold its listeners either.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.deleteListener = null;
            }
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START, SET_ITEM and unknown actions do nothing beyond
     * keeping the service started. START_NOT_STICKY means the system does not recreate the service
     * after killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.miritix.titi.AudioCache.action.START")) {

            // nothing to do

        } else if (action.equals("com.miritix.titi.AudioCache.action.SAVE_CACHE")) {

            // A missing or empty FILENAME falls back to currentFile; when both are empty,
            // startSaver receives a null or empty name and nothing is saved.
            String fileName = intent.getStringExtra("com.miritix.titi.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) fileName = currentFile;
            }
            // With ONLY_IF_CHANGED the save runs only when hasUnsavedChanges is true. Either way
            // it is currentCache that is written, under whatever name was resolved above.
            if (intent.getBooleanExtra("com.miritix.titi.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveCacheFile(fileName);
                }
            } else {
                saveCacheFile(fileName);
            }

        } else if (action.equals("com.miritix.titi.AudioCache.action.LOAD_CACHE")) {

            // Same fallback as SAVE_CACHE. Loading does not change currentFile, so the LOADED
            // handler applies the result only when its name already equals currentFile.
            String fileName = intent.getStringExtra("com.miritix.titi.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) fileName = currentFile;
            }
            loadCache(fileName);

        } else if (action.equals("com.miritix.titi.AudioCache.action.SET_ITEM")) {

            // do nothing here

        } else if (action.equals("com.miritix.titi.AudioCache.action.DOWNLOAD")) {

            // The extras map one to one onto startDownload's arguments; a missing AUTOPLAY_INTENT
            // arrives as null and is then not forwarded to the downloader.
            String uri = intent.getStringExtra("com.miritix.titi.extra.FROM_URI"); // get URL from extra
            boolean overwrite = intent.getBooleanExtra("com.miritix.titi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.miritix.titi.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.titi.extra.AUTOPLAY_INTENT");

            startDownload(uri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.miritix.titi.AudioCache.action.DELETE")) {

            String uri = intent.getStringExtra("com.miritix.titi.extra.FROM_URI"); // get URL from extra

            deleteCachedFile(uri);

        }

        return AudioCacheService.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Always saves currentCache, whatever name is passed; selectFile relies on this by saving the
     * outgoing map under its own name before switching.
     */
    private void saveCacheFile(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Set semantics keep one entry per URI, so the repeated call from the DOWNLOADING handler has
     * no further effect.
     */
    private void markDownloading(String uri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Going through the map lets statusForwarder stamp lastChangeMillis and broadcast whenever the
     * map reports a change.
     */
    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        if (currentCache != null) currentCache.setStatus(uri, status);
    }

    /**
     * Generic ERROR broadcast with an empty FILE extra and no message, used for failed loads and
     * saves and for download errors that carry no text.
     */
    final void broadcastError() {
        // broadcast error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.miritix.titi.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.miritix.titi.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Starts AudioCacheLoader for one index file and records it as loadingFile. A repeat request
     * for the file already loading is dropped until a loader result clears loadingFile. The loader
     * is started with startService, unlike the saver, which is started in the foreground.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() == 0) return;
        if (fileName.equals(loadingFile)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.miritix.titi.extra.FILENAME", fileName);
        loadingFile = fileName;
        startService(intent);

        // if queued, mark file as loading
        if (fileName.equals(queuedFile)) queuedFile = "";
    }

    /**
     * Reports a finished download with its source URI and local path; it is sent both for
     * downloads into the current index and for those the updater recorded into another index file.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.miritix.titi.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.miritix.titi.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.miritix.titi.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Changes only the cached flag in the current map; the status is left as it is.
     */
    public final void setReadyFlag(String uri, boolean ready) {
        if (currentCache != null) currentCache.setCached(uri, ready);
    }

    /**
     * Returns true when the URI is already pending, when a cached file exists on disk, or when a
     * download was started; returns false when there is no current map, the URI is empty, or cache
     * storage is unavailable. The pending check comes first, so a duplicate request never reaches
     * the cache lookup and never starts a second download.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) return true; // already queued for download

        if (currentCache == null) return false;
        if (uri == null || uri.length() == 0) return false;

        // check cache
        if (!overwrite && currentCache.isCached(uri)) {

            // Only a cached entry whose file still exists is reported as READY with
            // ALREADY_IN_CACHE; a cached entry whose file is gone falls through and is downloaded
            // again, as is every entry when overwrite is true.
            String path = currentCache.getPath(uri);
            if ((new File(path)).exists()) {
                currentCache.setStatus(uri, CacheItem.CacheStatus.READY);
                // send "already in cache" broadcast
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.miritix.titi.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.miritix.titi.extra.FROM_URI", uri);
                broadcastIntent.putExtra("com.miritix.titi.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(broadcastIntent);
                return true;
            }
        }

        // Checked after the cache lookup, so a file already on disk is still reported even when
        // the cache is unavailable for new downloads.
        if (!CacheSettings.isCacheAvailable()) return false;

        // The notification starts with empty text; PROGRESS broadcasts later fill in the file name
        // and the byte progress. pendingCount rises with every start, and calling startForeground
        // again with the same id updates the one notification while several downloads run.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        pendingCount++;
        startForeground(R.id.audio_download_notification, notification);

        // QUEUED is set before the download service starts, so cancelDownload already finds the
        // URI in a cancellable state.
        currentCache.setStatus(uri, CacheItem.CacheStatus.QUEUED);

        (new File(currentCache.getDirectory())).mkdirs();

        // The target directory is created first; mkdirs returns false when it already exists, and
        // the result is not needed. The generated path is stored in the map and read back for the
        // intent, so the map and the downloader use the same target file.
        String path = currentCache.generatePath(uri);
        currentCache.setPath(uri, path);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.miritix.titi.extra.FROM_URI", uri); // set URI
        downloadIntent.putExtra("com.miritix.titi.extra.TO_PATH", currentCache.getPath(uri)); // set file path
        // Audio types are requested in the accept header and text/html is listed among the
        // unacceptable MIME types handed to the downloader.
        downloadIntent.putExtra("com.miritix.titi.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.miritix.titi.extra.AUTOPLAY", autoplay);
        // The current file name travels with the request and is read back from every downloader
        // broadcast, where it decides whether the result belongs to the current index.
        downloadIntent.putExtra("com.miritix.titi.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloadIntent.putExtra("com.miritix.titi.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) downloadIntent.putExtra("com.miritix.titi.extra.AUTOPLAY_INTENT", autoplayIntent);
        downloadIntent.putExtra("com.miritix.titi.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.miritix.titi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

        startService(downloadIntent);

        // Marked pending only after the download service has been started; the DOWNLOADING handler
        // marks it again.
        markDownloading(uri);

        return true;
    }

    /**
     * Sent for deletions done through deleteCachedFile and for those reported by a map's delete
     * listener.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.miritix.titi.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.miritix.titi.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.miritix.titi.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Progress is stored in the map only; the notification bar is updated separately from PROGRESS
     * broadcasts.
     */
    public final void setProgress(String uri, int percent) {
        if (currentCache != null) currentCache.setProgress(uri, percent);
    }

    /**
     * Starts a merge-and-delete load of another index file unless it is the current one or the
     * preferences mark it not found. The loader's LOADED result flagged MERGE_AND_DELETE goes to
     * mergeAndDeleteCache, and a flagged FILE_NOT_FOUND sets the not-found mark so later calls
     * skip the file. This path bypasses loadingFile, so it neither blocks nor is blocked by a
     * normal load.
     */
    public final void loadIfNeeded(String fileName) {

        // loads another cache file to merge it into the current one and delete it

        if (fileName.length() > 0) {
            boolean notfound = false;
            final int NAME_MIN_LENGTH = 1; // do NOT accept empty string
            if (fileName != null && fileName.length() >= NAME_MIN_LENGTH) {
                android.content.SharedPreferences privPrefs = getSharedPreferences("AudioCacheService",
                        android.content.Context.MODE_PRIVATE);

                if (privPrefs != null) {
                    final String KEY = "notfound_" + fileName;
                    notfound = privPrefs.getBoolean(KEY, false);
                }
            }

            // The not-found mark is only set, never cleared in this class's code, so once a file
            // is marked, this call stops requesting it.
            if (!notfound) {
                if (!fileName.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.miritix.titi.extra.FILENAME", fileName);
                    intent.putExtra("com.miritix.titi.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }

        }

    }

    final void broadcastFileError(String uri, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.miritix.titi.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.miritix.titi.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.miritix.titi.extra.FILE", uri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Switches the current index to fileName; selecting the current file does nothing. With no
     * current file yet, the map in use is passed into the selected index through a merging open,
     * so entries gathered before any file was chosen are kept. Otherwise the outgoing map is
     * parked under its own name and saved, then the new file is opened without merging; the parked
     * map lets a later switch back find it in memory instead of reloading. With no current map at
     * all, the file is opened without merging.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFile)) return;
                if (currentFile == null || currentFile.length() == 0) {
                    // no previous file: merge current cache into the selected one
                    openCache(fileName, true);
                    return;
                }
                // push current cache to separate map
                putCacheMap(currentFile, currentCache);
                // save current cache file
                saveCacheFile(currentFile);
            }
            openCache(fileName, false);
        }
    }

    /**
     * False for a null URI and whenever the set is null, which is the case when nothing is
     * pending.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Plain download request with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean enqueueDownload(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The downloader is asked by URI, and its
     * CANCELLED broadcast, not this method, sets the status and releases the pending slot.
     */
    public final void cancelDownload(String uri) {

        if (currentCache == null) return;
        if (uri == null || uri.length() == 0) return;

        CacheItem.CacheStatus status = currentCache.getStatus(uri);
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {

            Intent intent = new Intent("com.miritix.titi.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.miritix.titi.extra.FROM_URI", uri);
            intent.putExtra("com.miritix.titi.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.miritix.titi.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);

        }

    }

    /**
     * Returns true when the URI is marked cached, whether the file was deleted, was already
     * missing, or has no stored path, and false otherwise. An empty stored path returns true with
     * the entry left unchanged. A missing file is cleared from the index at once; an existing file
     * is deleted by FileDeleter and the index changes only in its callback, so a failed deletion
     * leaves the entry cached and sends an ERROR broadcast instead.
     */
    public final boolean deleteCachedFile(String uri) {

        if (currentCache == null) return false;
        if (uri == null || uri.length() == 0) return false;

        if (!CacheSettings.isCacheAvailable()) return false;

        if (currentCache.isCached(uri)) {
            final String path = currentCache.getPath(uri);
            if (path == null || path.length() == 0) return true;
            File file = new File(path);
            if (file.exists()) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public final void onDeleted(boolean result) {
                        if (result) {
                            // update cache index
                            currentCache.setCached(uri, false);
                            // After a deletion the entry stays tracked with its cached flag off
                            // and status READY, the same state the missing-file branch below sets.
                            currentCache.setStatus(uri, CacheItem.CacheStatus.READY);
                            // broadcast result
                            broadcastDeleted(uri, path);
                        } else {
                            // broadcast error
                            broadcastFileError(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                currentCache.setCached(uri, false);
                currentCache.setStatus(uri, CacheItem.CacheStatus.READY);
            }
            return true;
        }

        return false;
    }

	/* Methods not dealing with file operations */

    private AudioCacheMap.CacheListener cacheListener;

    /**
     * Assigned in the constructor and attached to every map that becomes current, so all status
     * changes funnel through one place that stamps lastChangeMillis.
     */
    private CacheController.StatusListener statusForwarder;



    /**
     * Returns CacheItem.empty() instead of calling into a map when there is no current map, as
     * after onDestroy.
     */
    public final CacheItem getCacheItem(String uri) {
        if (currentCache != null) {
            return currentCache.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }



    /**
     * Answers from the map's contains, the same test the downloader receiver uses to accept
     * results for URIs outside the current download group.
     */
    public final boolean isTracked(String uri) {
        if (currentCache != null) {
            return currentCache.contains(uri);
        } else {
            return false;
        }
    }

    /**
     * False when there is no current map; otherwise the map's cached flag decides, which
     * startDownload and deleteCachedFile also consult.
     */
    public final boolean isCached(String uri) {
        if (currentCache != null) {
            return currentCache.isCached(uri);
        } else {
            return false;
        }
    }

    /**
     * Returns an empty string, not null, when there is no current map.
     */
    public final String getCachedPath(String uri) {
        if (currentCache != null) {
            return currentCache.getPath(uri);
        } else {
            return "";
        }
    }


    /**
     * Sent after a load is applied to the current index and after a successful merge-and-delete.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.miritix.titi.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.miritix.titi.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by cancelled loads and cancelled saves, which use the same action; only the FILENAME
     * extra tells them apart.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.miritix.titi.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.miritix.titi.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Handles AudioCacheUpdater results, whose URI arrives in the KEY extra. SAVED always
     * rebroadcasts DOWNLOADED, while CANCELLED and ERROR send nothing. In all three, only a URI
     * still in pendingDownloads releases a pendingCount slot, and none of them changes
     * currentCache.
     */
    public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.miritix.titi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                // get uri
                String uri = intent.getStringExtra("com.miritix.titi.extra.KEY");
                if (uri == null || uri.length() == 0) return;

                // get path
                String path = intent.getStringExtra("com.miritix.titi.extra.PATH");

                // possible autoplay
                boolean autoplay = intent.getBooleanExtra("com.miritix.titi.extra.AUTOPLAY", false);
                // The caller's autoplay intent fires once the download has been recorded; a
                // cancelled PendingIntent is skipped without any broadcast.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.titi.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // cannot play
                        }
                    }
                }

                // A pending URI was started or seen starting by this service, so its end may be
                // the last one and take the service out of the foreground.
                if (isPending(uri)) {

                    // remove from queue
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        // Reset to null when empty, matching the lazy creation in markDownloading.
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    // broadcast saved download
                    broadcastDownloaded(uri, path);
                    // update notification
                    pendingCount--;
                    // Clamped so the count never goes below zero. Example: two downloads give
                    // pendingCount 2; the first result takes it to 1 and nothing else happens, the
                    // second to 0, which saves the index if it changed and removes the
                    // notification.
                    if (pendingCount <= 0) {
                        pendingCount = 0;
                        // save cache info
                        saveIfChanged();
                        // leave foreground
                        stopForeground(true);
                    }
                } else {
                    // broadcast saved download
                    broadcastDownloaded(uri, path);
                }

            } else if ("com.miritix.titi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // get uri
                String uri = intent.getStringExtra("com.miritix.titi.extra.KEY");
                if (uri == null || uri.length() == 0) return;

                // Same release of the pending slot as SAVED, but without a DOWNLOADED broadcast.
                if (isPending(uri)) {

                    // remove from queue
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    // update notification
                    pendingCount--;
                    if (pendingCount <= 0) {
                        pendingCount = 0;
                        // save cache info
                        saveIfChanged();
                        // leave foreground
                        stopForeground(true);
                    }
                }

            } else if ("com.miritix.titi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                // get uri
                String uri = intent.getStringExtra("com.miritix.titi.extra.KEY");
                if (uri == null || uri.length() == 0) return;

                if (isPending(uri)) {

                    // remove from queue
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    // update notification
                    pendingCount--;
                    if (pendingCount <= 0) {
                        pendingCount = 0;
                        // save cache info
                        saveIfChanged();
                        // leave foreground
                        stopForeground(true);
                    }
                }
            }

        }

    }

    /**
     * Applies FileDownloader broadcasts to the current index. A result is accepted when it belongs
     * to the current download group or when the current map already contains its URI; everything
     * else is ignored, except that DOWNLOADED for another index is still handed to
     * AudioCacheUpdater so that index file records it.
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.miritix.titi.extra.AUDIO_CACHE_FILENAME");

            // True when the broadcast's AUDIO_CACHE_FILENAME equals currentFile. Example: a
            // download started while currentFile was A reports A; if B has been selected since,
            // sameGroup is false and the result touches currentCache only if B's map contains the
            // URI.
            final boolean sameGroup = ((cacheFileName != null) && (cacheFileName.equals(currentFile)));

            // Sets DOWNLOADING, marks the URI pending even if it was not started through
            // startDownload by this instance, and rebroadcasts the event with URI and path.
            if ("com.miritix.titi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String uri = intent.getStringExtra("com.miritix.titi.extra.FROM_URI");
                if (uri == null || uri.length() == 0) return;
                if (!sameGroup) {
                    if (!currentCache.contains(uri)) return;
                }

                String path = intent.getStringExtra("com.miritix.titi.extra.TO_PATH");

                // is being downloaded...
                currentCache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                // maybe redundant here
                markDownloading(uri);
                {
                    // broadcast download started
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.miritix.titi.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.miritix.titi.extra.FROM_URI", uri);
                    broadcastIntent.putExtra("com.miritix.titi.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            }

            // This begins a new if chain rather than continuing the one above, but the actions are
            // distinct, so at most one branch runs for a broadcast.
            if ("com.miritix.titi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String uri = intent.getStringExtra("com.miritix.titi.extra.FROM_URI");
                if (uri == null || uri.length() == 0) return;
                // Unlike the other branches, this one does not return for a foreign result,
                // because the updater hand-off below must still run.
                if (sameGroup || currentCache.contains(uri)) {

                    String path = intent.getStringExtra("com.miritix.titi.extra.TO_PATH");

                    // is now in cache...
                    currentCache.setCached(uri, true);
                    currentCache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

                    // possible autoplay
                    boolean autoplay = intent.getBooleanExtra("com.miritix.titi.extra.AUTOPLAY", false);
                    // Autoplay fires here only for accepted results; a result for another index
                    // can also fire it through the updater's SAVED handler, which reads the extras
                    // copied below.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.titi.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // cannot play
                            }
                        }
                    }

                    // check if in download queue
                    boolean isPending = (sameGroup) || (isPending(uri));

                    // remove from queue
                    if (pendingDownloads != null) {
                        // The URI leaves the pending set whether or not it was pending, so a later
                        // duplicate result will not count as pending.
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    // broadcast saved download
                    broadcastDownloaded(uri, path);
                    // update notification
                    if (isPending) {
                        // sameGroup counts as pending even when the URI was never marked, so a
                        // finished download for the current index always releases a slot.
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            // save cache info
                            saveIfChanged();
                            // leave foreground
                            stopForeground(true);
                        }
                    }
                }

                // For a result from another index, the downloader's extras are copied whole and
                // the file name, URI and path are set again under the updater's keys. The updater
                // is started in the foreground through ContextCompat, like the saver, and only
                // when all three values are non-empty.
                if (!sameGroup) {

                    String path = intent.getStringExtra("com.miritix.titi.extra.TO_PATH");

                    // let the updater record the download in the cache file it belongs to
                    if (cacheFileName != null && !cacheFileName.isEmpty()) {
                        if (uri != null && !uri.isEmpty()) {
                            if (path != null && !path.isEmpty()) {
                                Intent startIntent = new Intent("com.miritix.titi.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    startIntent.putExtras(intent.getExtras());
                                }
                                // set extras
                                startIntent.putExtra("com.miritix.titi.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                                startIntent.putExtra("com.miritix.titi.extra.KEY", uri);
                                startIntent.putExtra("com.miritix.titi.extra.PATH", path);

                                ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
                            }
                        }
                    }
                }

            } else if ("com.miritix.titi.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // Progress updates only the notification, not the map and not any broadcast. The
                // title is the file name part of the target path.
                String uri = intent.getStringExtra("com.miritix.titi.extra.FROM_URI");
                if (uri == null || uri.length() == 0) return;
                if (!sameGroup && !currentCache.contains(uri)) return;

                long currentProgress = intent.getLongExtra("com.miritix.titi.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.miritix.titi.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.miritix.titi.extra.TO_PATH");
                String title;
                title = ((path != null) ? baseName(path) : "");

                // Byte counts are cast to int for setProgress, with the total as the maximum and
                // the bytes so far as the current value.
                Notification notification = getNotificationBuilder()
                        .setContentText(title)
                        .setProgress((int) totalBytes, (int) currentProgress, false)
                        .build();
                notificationManager.notify(R.id.audio_download_notification, notification);

            } else if ("com.miritix.titi.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // Any accepted URI gets CANCELLED status, but only a pending or same-group
                // download releases a slot.
                String uri = intent.getStringExtra("com.miritix.titi.extra.FROM_URI");
                if (uri == null || uri.length() == 0) return;
                if (!sameGroup && !currentCache.contains(uri)) return;

                // was cancelled...
                currentCache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                if (sameGroup || isPending(uri)) {
                    // remove from queue
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    // update notification
                    pendingCount--;
                    if (pendingCount <= 0) {
                        pendingCount = 0;
                        // save cache info
                        saveIfChanged();
                        // leave foreground
                        stopForeground(true);
                    }
                }

            } else if ("com.miritix.titi.FileDownloader.broadcast.ERROR".equals(action)) {

                // Any accepted URI gets ERROR status, even one outside the pending set.
                String uri = intent.getStringExtra("com.miritix.titi.extra.FROM_URI");
                if (uri == null || uri.length() == 0) return;
                if (!sameGroup && !currentCache.contains(uri)) return;

                // download failed...
                currentCache.setStatus(uri, CacheItem.CacheStatus.ERROR);

                // A non-empty ERROR_MESSAGE is forwarded with the URI; otherwise broadcastError
                // sends neither.
                String error = intent.getStringExtra("com.miritix.titi.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    {
                        // broadcast error
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.miritix.titi.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.miritix.titi.extra.ERROR_MESSAGE", error);
                        broadcastIntent.putExtra("com.miritix.titi.extra.FILE", uri);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // broadcast error
                    broadcastError();
                }

                if (sameGroup || isPending(uri)) {
                    // remove from queue
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    // update notification
                    pendingCount--;
                    if (pendingCount <= 0) {
                        pendingCount = 0;
                        // save cache info
                        saveIfChanged();
                        // leave foreground
                        stopForeground(true);
                    }
                }

            }

        }


    }

    /**
     * Applies AudioCacheLoader results. Results flagged MERGE_AND_DELETE come from loadIfNeeded
     * and never touch loadingFile; the others are acted on only when their name matches
     * currentFile or loadingFile, and each clears loadingFile so the next load can start.
     */
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.miritix.titi.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.miritix.titi.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) return;

                // Stamping lastChangeMillis makes the merged index count as unsaved, so the next
                // saveIfChanged writes it under currentFile.
                if (intent.getBooleanExtra("com.miritix.titi.extra.MERGE_AND_DELETE", false)) {

                    if (mergeAndDeleteCache(fileName)) {
                        // mark cache as changed
                        lastChangeMillis = System.currentTimeMillis();
                        // broadcast
                        broadcastLoaded(fileName);
                    }
                } else {

                    // A LOADED result for the current file reopens it with merge true, so the map
                    // used while loading is merged with the map then parked under the name. A
                    // result for a file that was requested but is no longer current only frees
                    // loadingFile.
                    if (fileName.equals(currentFile)) {

                        openCache(fileName, true);
                        if (fileName.equals(queuedFile)) queuedFile = "";
                        // mark cache as changed
                        lastChangeMillis = System.currentTimeMillis();
                        // broadcast
                        broadcastLoaded(fileName);
                        // make available next loader
                        loadingFile = "";

                    } else if (fileName.equals(loadingFile)) {
                        // make available next loader
                        loadingFile = "";
                    }
                }

            } else if ("com.miritix.titi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // mark file as cancelled

                String fileName = intent.getStringExtra("com.miritix.titi.extra.FILENAME");
                // Only the load in flight is reported; cancelled results for other names are
                // ignored.
                if (fileName == null) return;

                if (fileName.equals(loadingFile)) {
                    // broadcast
                    broadcastCancelled(fileName);
                    // make available next loader
                    loadingFile = "";
                }

            } else if ("com.miritix.titi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String fileName = intent.getStringExtra("com.miritix.titi.extra.FILENAME");

                // A missing secondary file is remembered so loadIfNeeded stops requesting it. This
                // runs before the null test below, and markNotFound itself ignores a null or empty
                // name.
                if (intent.getBooleanExtra("com.miritix.titi.extra.MERGE_AND_DELETE", false)) {

                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }

                if (fileName == null) return;

                if (fileName.equals(loadingFile)) {
                    // broadcast error
                    broadcastError();
                    // make available next loader
                    loadingFile = "";
                }

            } else if ("com.miritix.titi.AudioCacheLoader.broadcast.ERROR".equals(action) ) {

                String fileName = intent.getStringExtra("com.miritix.titi.extra.FILENAME");

                // Errors for merge-and-delete loads are dropped without a broadcast and without a
                // not-found mark, so a later loadIfNeeded tries the file again.
                if (intent.getBooleanExtra("com.miritix.titi.extra.MERGE_AND_DELETE", false)) {
                    // skip temporary file
                    return;
                }

                if (fileName == null) return;

                if (fileName.equals(loadingFile)) {
                    // broadcast error
                    broadcastError();
                    // make available next loader
                    loadingFile = "";
                }

            }

        }

    }

    /**
     * Applies AudioCacheSaver results. Only a result for savingFile counts, and each of the three
     * outcomes clears savingFile and starts the load waiting in queuedFile, if there is one.
     */
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.miritix.titi.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String fileName = intent.getStringExtra("com.miritix.titi.extra.FILENAME");
                if (fileName == null) return;

                if (fileName.equals(savingFile)) {
                    // Uses the save's start time, not the time of arrival. Example: a save started
                    // at 900 and a status change at 1000 while it ran leave lastChangeMillis at
                    // 1000 above lastSaveMillis at 900, so the change is saved next time.
                    lastSaveMillis = saveStartMillis;
                    {
                        // broadcast saved cache
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.miritix.titi.AudioCache.broadcast.SAVED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.miritix.titi.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }

            } else if ("com.miritix.titi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.miritix.titi.extra.FILENAME");
                if (fileName == null) return;

                // A cancelled save leaves lastSaveMillis as it was, so the index still counts as
                // unsaved.
                if (fileName.equals(savingFile)) {
                    // broadcast cancellation
                    broadcastCancelled(fileName);
                    // make available next saver
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }

            } else if ("com.miritix.titi.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.miritix.titi.extra.FILENAME");
                if (fileName == null) return;

                // A failed save also leaves lastSaveMillis untouched, so saveIfChanged will try
                // again.
                if (fileName.equals(savingFile)) {
                    // broadcast error
                    broadcastError();
                    // make available next saver
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }

            }
        }

    }



    /**
     * Returns the text after the last slash, or after the last backslash when there is no slash; a
     * path with neither is returned whole, and null gives an empty string. Example:
     * /data/cache/song.mp3 gives song.mp3.
     */
    static String baseName(String path) {
        if (path == null) return "";
        int i = path.lastIndexOf('/');
        if (i < 0) i = path.lastIndexOf('\\');
        if (i >= 0) {
            path = path.substring(i + 1);
        }
        return path;
    }


}
