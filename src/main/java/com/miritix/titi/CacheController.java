// SKELETON
package com.miritix.titi;
public interface CacheController { interface StatusListener { void onStatusChanged(String f, CacheItem.CacheStatus s);} }
