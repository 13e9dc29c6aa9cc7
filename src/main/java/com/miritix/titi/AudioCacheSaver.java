/*
 * Runs one save request at a time on the IntentService worker. It looks up the map registered
 * under the given name, writes it to the same name in the app's private files and reports SAVED or
 * ERROR as a local broadcast. The service stays in the foreground from each start until the queue
 * drains, and onDestroy then removes the notification.
 */
package com.miritix.titi;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map published under extra FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's files and broadcasts SAVED; ERROR when there is no such map or the write fails.
 * Started with startForegroundService, so it enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification of the index services' foreground state, on the "audio_cache"
     * channel that AudioCacheService creates before it starts them.
     */
    static Notification notification(Service service) {
        // setOnlyAlertOnce keeps the repeated startForeground call on each start from alerting the
        // user again.
        return new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread for every start, before super queues the intent, so the
        // required startForeground call happens promptly even while earlier requests are still
        // being handled.
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.miritix.titi.extra.FILENAME");
        // A missing name becomes "", so the broadcast always carries a string, and the registry
        // lookup decides the result.
        if (fileName == null) fileName = "";
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result;
        if (map == null) {
            result = "ERROR";
        } else {
            try {
                map.write(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // Unlike the loader's broadcasts, this one carries no MERGE_AND_DELETE flag.
        Intent done = new Intent("com.miritix.titi.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.miritix.titi.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
