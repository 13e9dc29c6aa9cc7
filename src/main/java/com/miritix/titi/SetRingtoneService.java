/*
 * onHandleIntent reads the track, asset folder and RingtoneManager type from the extras and calls
 * setSound. setSound maps the type to a public folder and a MediaStore flag and checks the track.
 * Then it has copyTrack write the bytes, replaces the MediaStore row and sets that row as the
 * default. copyTrack picks its source in order: the asset, then the cached copy from
 * getCachedFile, then an HTTP download. Every IOException or RuntimeException from this chain
 * becomes ERROR, so each non-null intent ends in exactly one broadcast.
 */
package com.miritix.titi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification or alarm sound. The track (an asset of the
 * playlist folder, or a remote file or its cached copy) is copied into the matching public folder
 * of external storage, added to MediaStore and set as the default of its type. The outcome is the
 * local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.miritix.titi.SetRingtoneService.AUDIO_ITEM";
    /**
     * The asset folder that an asset track's name is resolved against; remote tracks ignore it.
     */
    static final String EXTRA_AUDIO_FOLDER = "com.miritix.titi.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.miritix.titi.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Both results are sent with CATEGORY_DEFAULT and no extras, so receivers learn only success
     * or failure.
     */
    static final String BROADCAST_RINGTONE_SET = "com.miritix.titi.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.miritix.titi.SetRingtoneService.ERROR";
    /**
     * The cache index every screen selects in AudioCacheService; its map tells a remote file's
     * cached copy.
     */
    private static final String CACHE_INDEX = "audio_cache.dat";
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast at all.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra reads as 0, which matches none of the three RingtoneManager types, so
        // setSound throws.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        String action;
        // action is assigned on every path, so exactly one broadcast follows.
        try {
            setSound(item, folder, type);
            action = BROADCAST_RINGTONE_SET;
        } catch (IOException e) {
            Log.w(TAG, "Unable to set sound type " + type, e);
            action = BROADCAST_ERROR;
        } catch (RuntimeException e) {
            // A bad request, a SecurityException without the write-settings grant, or a refusing
            // MediaStore.
            Log.w(TAG, "Unable to set sound type " + type, e);
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the public folder of the type, replaces its MediaStore row and makes
     * that row the default sound of the type.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        // The type picks both the public folder and the MediaStore flag set true; any other value
        // throws before any file is touched.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.Media.IS_RINGTONE;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.Media.IS_NOTIFICATION;
            break;
        case RingtoneManager.TYPE_ALARM:
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.Media.IS_ALARM;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        // Checked after the type, so an unknown type is reported first; both throw
        // IllegalArgumentException, which becomes ERROR.
        if (item == null || item.uri == null || item.uri.length() == 0) {
            throw new IllegalArgumentException("No track");
        }
        // A live stream has no end to copy.
        if (item.source != null && item.source.isStream()) {
            throw new IllegalArgumentException("Live stream: " + item.uri);
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // isDirectory comes first so that an existing folder is not an error; mkdirs also creates
        // missing parent folders.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // Example: a URI whose path ends in /sounds/bell.mp3 gives bell.mp3. Two tracks with the
        // same last segment therefore share one file, and the later copy overwrites the earlier.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            throw new IOException("No file name in " + item.uri);
        }
        File file = new File(dir, name);
        copyTrack(item, folder, file);

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // The file name stands in as title when the track has none.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
        // All three flags are written false, then the chosen one true, so the row marks the file
        // as exactly one kind of sound.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(flag, true);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A row left by an earlier copy of the same file would make the insert fail.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        // This row's content URI, not the file path, is what the default sound setting stores.
        Uri row = resolver.insert(table, values);
        if (row == null) {
            throw new IOException("MediaStore refused " + path);
        }
        // Throws SecurityException without the write-settings grant; the copy and the new row stay
        // in place even then.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
    }

    /**
     * Writes the track into file; a partial file is deleted when the copy fails.
     */
    private void copyTrack(AudioItem item, String folder, File file) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection connection = null;
        // Set only after the output has closed, so a failing close also counts as a failed copy.
        boolean done = false;
        try {
            if (item.isAsset()) {
                // The same path the screens open: folder + "/" + file name, or the name alone.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                in = getAssets().open(path);
            } else {
                // A cached copy comes before the network, so a downloaded track is copied without
                // a connection.
                File cached = getCachedFile(item.uri);
                if (cached != null) {
                    in = new FileInputStream(cached);
                } else {
                    connection = (HttpURLConnection) new URL(item.uri).openConnection();
                    // Timeouts are in milliseconds, 15 s to connect and 30 s between reads; a
                    // timeout is an IOException and ends in ERROR.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    // Only 200 is accepted; any other code, such as a redirect the connection did
                    // not follow, fails here.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
                    }
                    in = connection.getInputStream();
                }
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Closed inside the try so a flush or close error propagates; out is cleared so
            // finally does not close it again.
            out.close();
            out = null;
            done = true;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // the copy is already complete or failed
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // the copy failed and the file goes below
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            if (!done) {
                // Removes the partial or empty file, so a failed copy leaves no half track in the
                // public folder.
                file.delete();
            }
        }
    }

    /**
     * The cached copy of a remote file, or null when the cache index is not loaded or holds no
     * readable copy.
     */
    private static File getCachedFile(String uri) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_INDEX);
        // Every gap (no map, not cached, no path, no file) returns null, and copyTrack then
        // downloads the track.
        if (cache == null || !cache.isCached(uri)) {
            return null;
        }
        String path = cache.getPath(uri);
        if (path == null || path.length() == 0) {
            return null;
        }
        File file = new File(path);
        return file.isFile() ? file : null;
    }

    private static String getMimeType(String name) {
        int dot = name.lastIndexOf('.');
        String type = null;
        if (dot >= 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        }
        return type != null ? type : "audio/*";
    }
}
