// SKELETON
package com.miritix.titi;
public class CacheItem { public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }
  public boolean ready; public String fileName; public CacheStatus status; public static CacheItem empty(){return null;} }
