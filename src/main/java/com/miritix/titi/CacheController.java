/*
 * Declares only the listener type through which a cache owner reports status changes of its
 * entries; the interface itself has no methods.
 */
package com.miritix.titi;

/**
 * What a cache owner offers. AudioCacheService implements it; callers only use it as a type.
 */
public interface CacheController {

    /**
     * Told of every change of an entry's status; uri is the track URI the entry is kept
     * under.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
