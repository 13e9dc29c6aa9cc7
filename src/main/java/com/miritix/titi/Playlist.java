// SKELETON
package com.miritix.titi;
import android.content.Context;
import java.io.IOException;
public class Playlist {
  public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }
  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
  public enum AdvanceReason { MANUAL }
  public enum ExpandMode { AUTOMATIC }
  public static class PlaylistExpander {
    public String key; public ExpandMode expandMode; public PlaybackOrder playbackOrder; public RepeatMode repeatMode; public String ownerName;
    public int currentIndex; public int currentPosition;
    public PlaylistExpander(Context c){}
    public PlaylistExpander(String key, String ownerName){}
    public PlaylistExpander setResources(Context c,int files,int titles,int descriptions,int types){return this;}
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types){return this;}
    public Playlist build(){return null;}
    public void cancel(){}
    public boolean isCancelled(){return false;} public boolean isPending(){return false;} public boolean isRunning(){return false;}
  }
  public static class PlaylistFile {
    public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }
    public volatile State state; public long timestamp;
    public PlaylistFile(){}
    public PlaylistFile(Playlist p){}
    public void read(Context c, String filename) throws IOException {}
    public void write(Context c, String filename) throws IOException {}
    public Playlist toPlaylist(Context c){return null;}
    public boolean isCancelled(){return false;} public boolean isFailed(){return false;} public boolean isPending(){return false;} public boolean isRunning(){return false;}
  }
  public PlaybackOrder playbackOrder; public RepeatMode repeatMode; public AudioService.PlaybackState playbackState; public String folder; public String id;
  public String name; public int currentIndex; public int currentPosition;
  public void shuffle(){} public boolean hasSameTracks(Playlist p){return false;} public int size(){return 0;}
  public boolean isSameAs(Playlist p){return false;} public int getCurrentIndex(){return 0;} public AudioItem getCurrentItem(){return null;}
  public void previous(){} public void next(AdvanceReason r){} public void setCurrentIndex(int i){} public AudioItem getItem(int i){return null;}
  public int indexOf(AudioItem i){return 0;} public int indexOf(String uri){return 0;} public boolean isValidIndex(int i){return false;}
  public boolean matches(Object o){return false;} public boolean isCurrent(int i){return false;} public String getTrackUri(int i){return null;}
  public static void prepare(){} public static boolean isExpandable(Context c,int types,int files){return false;}
}
