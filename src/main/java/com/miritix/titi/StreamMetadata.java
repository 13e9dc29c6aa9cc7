// SKELETON
package com.miritix.titi;
public class StreamMetadata { public int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
  public static StreamMetadata empty(){return null;} public String getSongTitle(){return "";} }
