/*
 * Runs on the IntentService worker thread, one request at a time, and turns a file name from the
 * start intent into a loaded AudioCacheMap, reporting the outcome as a local broadcast. The map
 * travels through AudioCacheService's static registry under the same name, so a receiver of LOADED
 * looks it up there rather than in the intent.
 */
package com.miritix.titi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the index file named by extra FILENAME from the app's files, publishes the map with
 * AudioCacheService.putCacheMap and broadcasts LOADED; FILE_NOT_FOUND or ERROR. Every broadcast
 * carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.miritix.titi.extra.FILENAME");
        // The flag is read before the name is checked, so even the ERROR for a missing name echoes
        // the caller's value.
        boolean merge = intent.getBooleanExtra("com.miritix.titi.extra.MERGE_AND_DELETE", false);
        if (fileName == null || fileName.length() == 0) {
            broadcast("ERROR", "", merge);
            return;
        }

        // getFileStreamPath resolves the bare name inside the app's private files folder. A
        // missing file is reported as FILE_NOT_FOUND, kept apart from ERROR, which covers an
        // absent name or a failed read.
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            broadcast("FILE_NOT_FOUND", fileName, merge);
            return;
        }
        AudioCacheMap map;
        try {
            map = AudioCacheMap.read(file);
        } catch (IOException e) {
            broadcast("ERROR", fileName, merge);
            return;
        }
        // Published before LOADED: the receiver takes the map by its name.
        AudioCacheService.putCacheMap(fileName, map);
        broadcast("LOADED", fileName, merge);
    }

    private void broadcast(String what, String fileName, boolean merge) {
        // The action is the fixed prefix plus the outcome, for example ending in broadcast.LOADED,
        // and only receivers registered with this process's LocalBroadcastManager see it.
        Intent intent = new Intent("com.miritix.titi.AudioCacheLoader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.titi.extra.FILENAME", fileName);
        intent.putExtra("com.miritix.titi.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
