// SKELETON
package com.miritix.titi;
public class AudioCacheMap {
  public interface CacheListener { void onFileDeleted(String uri, String path, boolean deleted); }
  public static AudioCacheMap EMPTY;
  public CacheController.StatusListener statusListener; public CacheListener deleteListener;
  public AudioCacheMap(CacheListener deleteListener){}
  public void merge(AudioCacheMap other){}
  public void setStatus(String uri, CacheItem.CacheStatus s){} public CacheItem.CacheStatus getStatus(String uri){return null;}
  public void setCached(String uri, boolean cached){} public boolean isCached(String uri){return false;}
  public String getPath(String uri){return null;} public void setPath(String uri, String path){}
  public String generatePath(String uri){return null;} public String getDirectory(){return null;}
  public void setProgress(String uri, int percent){} public CacheItem getItem(String uri){return null;} public boolean contains(String uri){return false;}
}
