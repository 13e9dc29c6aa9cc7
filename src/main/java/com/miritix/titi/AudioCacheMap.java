/*
 * Keeps the in-memory index from track URI to CacheItem and stores it in a compact binary file.
 * Mutators create an entry on first use through obtain and change it under the map's lock, then
 * tell statusListener outside the lock; unmarking a ready entry also removes its file in the
 * background. snapshot gives merge and write a separate list, so neither holds two maps' locks or
 * holds a lock during disk I/O. read and write share one layout: a format int, a count, then uri,
 * path, ready, status name and progress for each entry.
 */
package com.miritix.titi;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: track URI to CacheItem. The cached files live in one folder on external
 * storage (no Context reaches this class, so the folder is the app's folder under
 * Environment.getExternalStorageDirectory()). The map is used from the main thread, the screens'
 * sync tasks and the cache services' workers, so every access is synchronized; listeners are
 * called outside the lock.
 */
public class AudioCacheMap {

    /** Told of a cached file deleted because its entry stopped being ready. */
    public interface CacheListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final String DIRECTORY = "Android/data/com.miritix.titi/cache/audio";
    private static final int FORMAT = 0x41434d31; // "ACM1", first int of an index file

    public CacheController.StatusListener statusListener;
    public CacheListener deleteListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(CacheListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Entries of other are copied in; for a URI in both, other's entry wins, but a path and ready flag only other lacks are kept. */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) return;
        // The list is taken under other's lock before this map's lock is taken, so the two locks
        // are never held together and two maps merging into each other cannot deadlock.
        List<CacheItem> theirs = other.snapshot();
        synchronized (this) {
            for (CacheItem item : theirs) {
                CacheItem mine = items.get(item.uri);
                // Example: mine has path /x and ready true, theirs has an empty path. Only status
                // and progress are copied, so /x and ready stay. If theirs has any path, or mine
                // has none, their entry replaces mine entirely.
                if (mine == null || item.path.length() > 0 || mine.path.length() == 0) {
                    items.put(item.uri, item);
                } else {
                    mine.status = item.status;
                    mine.progress = item.progress;
                }
            }
        }
    }

    public void setStatus(String uri, CacheItem.CacheStatus status) {
        if (uri == null || status == null) return;
        synchronized (this) {
            CacheItem item = obtain(uri);
            // An unchanged status returns without notifying, so listeners hear only real changes;
            // an unknown URI still gains an entry before this check.
            if (item.status == status) return;
            item.status = status;
        }
        notifyStatus(uri, status);
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * Unmarking a ready entry whose file is still there deletes that file (a FileDeleter, reported
     * to deleteListener on the main thread).
     */
    public void setCached(String uri, boolean cached) {
        if (uri == null) return;
        final String path;
        CacheItem.CacheStatus status;
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item.ready == cached) return;
            item.ready = cached;
            path = item.path;
            status = item.status;
        }
        notifyStatus(uri, status);
        // Path and status were captured inside the lock. The existence check and the deletion run
        // outside it, and an empty path or a file already gone skips the delete.
        if (!cached && path.length() > 0 && new File(path).exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleted(boolean result) {
                    CacheListener listener = deleteListener;
                    if (listener != null) listener.onFileDeleted(uri, path, result);
                }
            }).execute(path);
        }
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).ready;
    }

    /** "" when the URI has no path. */
    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    public synchronized void setPath(String uri, String path) {
        if (uri == null) return;
        obtain(uri).path = (path != null) ? path : "";
    }

    /**
     * A file in the cache folder named after the URI: a hash of the whole URI (so that equal last
     * segments do not collide) and the URI's last path segment, keeping its extension.
     */
    public String generatePath(String uri) {
        String name = (uri != null) ? uri : "";
        int end = name.length();
        int queryStart = name.indexOf('?');
        if (queryStart >= 0) end = queryStart;
        int fragmentStart = name.indexOf('#');
        if (fragmentStart >= 0 && fragmentStart < end) end = fragmentStart;
        name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A segment that is empty or only an extension, such as ".mp3", gets the prefix, which
        // gives "audio" or "audio.mp3" rather than a hidden or nameless file.
        if (name.length() == 0 || name.startsWith(".")) name = "audio" + name;
        // The full URI is hashed, query included, so URIs that differ only in their query get
        // different files. A negative hashCode prints as eight unsigned hex digits; for example,
        // -1 gives "ffffffff".
        String hash = Integer.toHexString((uri != null) ? uri.hashCode() : 0);
        return new File(getDirectory(), hash + "_" + name).getPath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    public synchronized void setProgress(String uri, int percent) {
        if (uri == null) return;
        obtain(uri).progress = percent;
    }

    /** The live entry, or CacheItem.empty() for a URI not in the index. */
    public synchronized CacheItem getItem(String uri) {
        // A null URI is treated like an unknown one. A found entry is the live object, so writing
        // to it changes the index without the lock and without any notification.
        CacheItem item = (uri != null) ? items.get(uri) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * Callers must hold the map's lock. An unknown URI gets a fresh entry with only uri set, and
     * that entry stays in the index.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.uri = uri;
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheItem.CacheStatus status) {
        // The field is read once into a local, so a listener cleared by another thread cannot
        // become null between the check and the call.
        CacheController.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(uri, status);
    }

    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> copy = new ArrayList<>(items.size());
        // The list is new, so callers can iterate it without the lock while other threads change
        // the index.
        for (CacheItem item : items.values()) copy.add(new CacheItem(item));
        return copy;
    }

    /** Reads an index file written by write; IOException when it is not one. */
    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // Any other first int is rejected before entries are parsed. A file that ends early
            // throws EOFException, which is also an IOException, so a partial map is never
            // returned.
            if (in.readInt() != FORMAT) throw new IOException("Not an audio cache index: " + file);
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = new CacheItem();
                item.uri = in.readUTF();
                item.path = in.readUTF();
                item.ready = in.readBoolean();
                String status = in.readUTF();
                // The status name is read before progress to keep the stream aligned, and parsed
                // only afterwards. An unknown name becomes NONE instead of failing the whole file.
                item.progress = in.readInt();
                try {
                    item.status = CacheItem.CacheStatus.valueOf(status);
                } catch (IllegalArgumentException e) {
                    item.status = CacheItem.CacheStatus.NONE;
                }
                // A URI repeated in the file keeps its last record.
                map.items.put(item.uri, item);
            }
        } finally {
            in.close();
        }
        return map;
    }

    /** Writes the index to a temporary file next to file, then renames it, so a reader never sees half a file. */
    void write(File file) throws IOException {
        List<CacheItem> entries = snapshot();
        File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                out.writeInt(FORMAT);
                out.writeInt(entries.size());
                for (CacheItem item : entries) {
                    out.writeUTF(item.uri);
                    out.writeUTF(item.path);
                    out.writeBoolean(item.ready);
                    out.writeUTF(item.status.name());
                    out.writeInt(item.progress);
                }
            } finally {
                // Closing flushes the buffer, so the data is complete before the rename below.
                out.close();
            }
            if (!temp.renameTo(file)) throw new IOException("Cannot write " + file);
        } finally {
            // After a successful rename temp no longer exists and this does nothing; on any
            // failure it removes the partial temporary file.
            temp.delete();
        }
    }
}
