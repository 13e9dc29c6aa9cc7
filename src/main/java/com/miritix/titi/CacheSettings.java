/*
 * Answers the cache's configuration questions with static methods. Two of them return constants,
 * and only isCacheAvailable reads device state, from the external storage state string.
 */
package com.miritix.titi;

import android.os.Environment;

/**
 * Settings of the offline cache. No Context reaches this class, so the two user choices are fixed
 * defaults: downloaded files are kept for offline play, and downloads still queued when the app
 * stopped are queued again when a screen syncs with the cache.
 */
public class CacheSettings {

    /** Downloaded files stay ready for offline play (the screens' sync drops them otherwise). */
    public static boolean isKeepOffline() {
        return true;
    }

    /** Entries left QUEUED are sent for download again by the screens' sync. */
    public static boolean isResumeQueued() {
        return true;
    }

    /** The cache lives on external storage, so it is there only while that is mounted. */
    public static boolean isCacheAvailable() {
        // Any other state, such as read-only or removed, reports the cache unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
