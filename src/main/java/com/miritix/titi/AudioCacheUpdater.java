/*
 * Marks one downloaded track as DOWNLOADED in a named cache index and reports the outcome by local
 * broadcast. Each intent runs on the IntentService worker thread. The extras are checked, and the
 * index map is taken from AudioCacheService when it holds one under that file name; otherwise it
 * is read from the file, or started empty. The entry's path, cached flag and status are then set
 * and the whole map is written back. Every intent with the SET_DOWNLOADED action gets exactly one
 * broadcast, SAVED or ERROR.
 */
package com.miritix.titi;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (extras KEY = URI, PATH) in the index file AUDIO_CACHE_FILENAME,
 * which is not the current one: in its map when one is published under that name, and in the
 * file. Broadcasts SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR (KEY).
 * Started with startForegroundService, so it enters the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Entering the foreground here, before the intent is queued to the worker, meets the
        // platform's deadline for a service started with startForegroundService. The id one above
        // AudioCacheSaver's keeps this notification apart from that one.
        startForeground(AudioCacheSaver.NOTIFICATION_ID + 1, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        if (!"com.miritix.titi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String cacheFileName = intent.getStringExtra("com.miritix.titi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.miritix.titi.extra.KEY");
        String path = intent.getStringExtra("com.miritix.titi.extra.PATH");

        String result;
        // Any missing or empty extra gives ERROR without touching the file, and the ERROR
        // broadcast may then carry a null KEY.
        if (cacheFileName == null || cacheFileName.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            result = "ERROR";
        } else {
            try {
                File file = getFileStreamPath(cacheFileName);
                // A published map is the one in use, so updating it keeps the in-memory index and
                // the file in step instead of overwriting the file with a stale copy.
                AudioCacheMap map = AudioCacheService.getCacheMap(cacheFileName);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
                }
                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // An IOException from reading or writing the file turns into ERROR.
                map.write(file);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        // The result string completes the action, giving a broadcast.SAVED or broadcast.ERROR
        // action under this class's prefix.
        Intent done = new Intent("com.miritix.titi.AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.miritix.titi.extra.KEY", key);
        // Only SAVED carries PATH, AUTOPLAY (false when the request lacked it) and, when given,
        // the PendingIntent for autoplay.
        if ("SAVED".equals(result)) {
            done.putExtra("com.miritix.titi.extra.PATH", path);
            done.putExtra("com.miritix.titi.extra.AUTOPLAY", intent.getBooleanExtra("com.miritix.titi.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.titi.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) done.putExtra("com.miritix.titi.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    @Override
    public void onDestroy() {
        // Drops the notification once the queue is drained and the service ends.
        stopForeground(true);
        super.onDestroy();
    }
}
