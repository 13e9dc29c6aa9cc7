/*
 * Holds the mutable public fields of one cache index entry, with a copy constructor and one shared
 * empty entry.
 */
package com.miritix.titi;

/**
 * One entry of the cache index. uri is the track URI the entry is kept under (what
 * AudioCacheService.getCachedPath takes), ready is true while the downloaded file is in
 * the cache, path is where that file is and progress the playback position the screens store.
 */
public class CacheItem {

    public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /**
     * Returned for absent URIs. Its fields are public, so a write to it would be seen by every
     * later lookup.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean ready;
    public String uri = "";
    public CacheStatus status = CacheStatus.NONE;
    public String path = "";
    public int progress;

    public CacheItem() {
    }

    /**
     * A field-by-field copy; later changes to either object do not reach the other.
     */
    CacheItem(CacheItem other) {
        ready = other.ready;
        uri = other.uri;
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
