package com.miritix.titi;

/**
 * One entry of the cache index. fileName is the key the entry is kept under (the track URI, which
 * is what AudioCacheService.getCachedPath takes), ready is true while the downloaded file is in
 * the cache, path is where that file is and progress the playback position the screens store.
 */
public class CacheItem {

    public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean ready;
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    public String path = "";
    public int progress;

    public CacheItem() {
    }

    CacheItem(CacheItem other) {
        ready = other.ready;
        fileName = other.fileName;
        status = other.status;
        path = other.path;
        progress = other.progress;
    }

    /**
     * The shared entry returned for URIs that are not in the index; never null and never changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
